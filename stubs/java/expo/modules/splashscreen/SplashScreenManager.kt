// Stand-in for expo-splash-screen: there is no splash screen to show without the Expo runtime.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
