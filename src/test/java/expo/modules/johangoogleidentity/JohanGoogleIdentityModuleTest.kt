/*
 * Tests Google sign-in through the host bridge, with the sign-in provider's account and cancel
 * flag set in setUp before each test. authenticate starts an asynchronous call with a nonce, a
 * client ID and an expiry time in epoch milliseconds; result idles the main looper so posted
 * callbacks run, then reads the status map. The tests cover a token bound to the nonce and client,
 * the cancelled, expired and unavailable outcomes, and clearing credential state.
 */
package expo.modules.johangoogleidentity

import android.os.Looper
import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.installSignIn
import standin.signin.SignInWithGoogleProvider

@RunWith(RobolectricTestRunner::class)
class JohanGoogleIdentityModuleTest {
  /**
   * 43 characters from the URL-safe Base64 alphabet: "Zx-_9" eight times gives 40, plus "abc".
   */
  private val nonce = "Zx-_9".repeat(8) + "abc"
  private val client = "123-abc.apps.googleusercontent.com"

  @Before
  fun setUp() {
    installSignIn(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    SignInWithGoogleProvider.account = "ada@example.com"
    SignInWithGoogleProvider.userCancels = false
  }

  /**
   * The default expiry lies 90 seconds ahead, so the request is still valid when it runs.
   */
  private fun authenticate(nonce: String = this.nonce, client: String = this.client, at: Double = now() + 90_000) =
    ExpoHost.callAsync("JohanGoogleIdentity", "authenticate", nonce, client, at)

  private fun now() = System.currentTimeMillis().toDouble()

  private fun result(promise: ExpoHost.HostPromise): Map<*, *> {
    // Callbacks are posted to the main looper; without idling it the promise would not settle
    // before await.
    shadowOf(Looper.getMainLooper()).idle()
    return promise.await() as Map<*, *>
  }

  private fun status(promise: ExpoHost.HostPromise) = result(promise)["status"]

  @Test
  fun authenticateResolvesAnIdTokenForTheNonceAndClient() {
    val result = result(authenticate())
    assertEquals("success", result["status"])
    // The ID token is a JWT, so its second dot-separated part is the Base64url-encoded claims
    // JSON.
    val payload = (result["idToken"] as String).split(".")[1]
    val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload)))
    assertEquals(nonce, claims["nonce"])
    assertEquals(client, claims["aud"])
  }

  @Test
  fun cancelExpiryBadInputBusyNoAccountAndNoActivity() {
    SignInWithGoogleProvider.userCancels = true
    assertEquals("cancelled", status(authenticate()))
    SignInWithGoogleProvider.userCancels = false
    val pending = authenticate()
    ExpoHost.call("JohanGoogleIdentity", "cancel")
    assertEquals("cancelled", status(pending))
    assertEquals("expired", status(authenticate(at = now() - 1)))
    // NaN compares false against any time, and it is still treated as expired.
    assertEquals("expired", status(authenticate(at = Double.NaN)))
    // One character shorter, 42 instead of 43, and the nonce is rejected.
    assertEquals("unavailable", status(authenticate(nonce = nonce.drop(1))))
    // A client ID without the googleusercontent.com suffix is rejected.
    assertEquals("unavailable", status(authenticate(client = "123-abc.example.com")))
    val first = authenticate()
    // A second call made while the first is pending is refused without disturbing the first, which
    // still succeeds.
    assertEquals("unavailable", status(authenticate()))
    assertEquals("success", status(first))
    SignInWithGoogleProvider.account = null
    assertEquals("unavailable", status(authenticate()))
    SignInWithGoogleProvider.account = "ada@example.com"
    ExpoHost.currentActivity = null
    assertEquals("unavailable", status(authenticate()))
  }

  @Test
  fun clearCredentialStateResolvesTrueAndCancelsThePendingSignIn() {
    val pending = authenticate()
    val cleared = ExpoHost.callAsync("JohanGoogleIdentity", "clearCredentialState")
    assertEquals("cancelled", status(pending))
    assertEquals(true, cleared.await())
  }
}
