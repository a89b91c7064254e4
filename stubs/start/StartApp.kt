// Start launcher (not a test): launches MainActivity under Robolectric as the Expo host would, with the
// host side's stand-ins installed, and prints what the host started. Run with `mvn -Pstart test`.
import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    println("main component: ${ExpoHost.mainComponentName}")
    println("modules: ${ExpoHost.moduleNames.joinToString(", ")}")
  }
}
