// Stand-in for Expo's ReactActivityDelegateWrapper: the host runtime is not rebuilt. It does the
// host's part for the app's modules through ExpoHost.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  private val reactActivity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(reactActivity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    ExpoHost.start(reactActivity, mainComponentName)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(requestCode, resultCode, data)
    ExpoHost.onActivityResult(reactActivity, requestCode, resultCode, data)
  }

  override fun onDestroy() {
    delegate.onDestroy()
    ExpoHost.onActivityDestroyed(reactActivity)
  }
}
