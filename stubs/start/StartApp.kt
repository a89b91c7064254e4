// Start launcher (not a test): launches MainActivity under Robolectric as the Expo host would, with the
// host side's stand-ins installed, and prints what the host started. Run with `mvn -Pstart test`.
import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.installDocuments
import standin.installSignIn
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    AndroidKeyStoreStandIn.install()
    installDocuments("com.android.externalstorage.documents", Files.createTempDirectory("documents").toFile())
    installSignIn(RuntimeEnvironment.getApplication())
    Robolectric.buildActivity(MainActivity::class.java).setup()
    println("main component: ${ExpoHost.mainComponentName}")
    println("modules: ${ExpoHost.moduleNames.joinToString(", ")}")
  }
}
