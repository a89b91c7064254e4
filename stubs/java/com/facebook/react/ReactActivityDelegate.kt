// Stand-in for React Native's ReactActivityDelegate: the host runtime is not rebuilt.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity?, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) = Unit

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

  open fun onDestroy() = Unit
}
