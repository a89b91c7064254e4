// Stand-in for Expo's AppContext: the host's application context and its current activity.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, private val activity: () -> Activity?) {
  val currentActivity: Activity?
    get() = activity()
}
