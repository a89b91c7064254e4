package com.meldazo.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // expo-splash-screen must be registered before super.onCreate().
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means saved view and fragment state is not
    // restored, so the activity starts fresh after it is recreated.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(
          this,
          mainComponentName,
          fabricEnabled
      ){})

  /**
   * On API 30 and below, root activities are moved to the background instead of being finished.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With nonRoot = false, moveTaskToBack only succeeds for the task's root activity and
      // returns false otherwise.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      // Return here so the default handler does not also run after the task was moved back.
      return
    }

    // Use the default back button implementation on Android S
    // because it's doing more than activity.moveTaskToBack in it.
    super.invokeDefaultOnBackPressed()
  }
}
