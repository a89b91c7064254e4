/*
 * Robolectric tests of the launcher activity. setup must register the four modules with the
 * activity and the application as their context. Back must move the task to the back on API 30 but
 * finish the activity on 35.
 */
package com.meldazo.app

import android.os.Build
import expo.modules.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startCreatesTheFourModulesWithTheActivityAsCurrent() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(
      listOf("JohanAutofill", "JohanDocuments", "JohanGoogleIdentity", "JohanTerminal"),
      ExpoHost.moduleNames,
    )
    for (name in ExpoHost.moduleNames) {
      val appContext = ExpoHost.module(name).appContext
      assertSame(activity, appContext.currentActivity)
      assertSame(activity.application, appContext.reactContext)
    }
    assertEquals("main", ExpoHost.mainComponentName)
    // Pins the exact constants that the terminal module exports.
    assertEquals(mapOf("execVersion" to 2, "directSshVersion" to 1), ExpoHost.constants("JohanTerminal"))
  }

  @Test
  fun backMovesTheTaskBackUpToApi30AndFinishesOn35() {
    // SDK_INT is patched to reach the older back path. The finally block restores it, so the
    // second half of this test and later tests run at 35.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertFalse(old.isFinishing)
      assertTrue(shadowOf(old).isTaskMovedToBack)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // This activity is built after the restore, so it takes the API 35 path.
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }
}
