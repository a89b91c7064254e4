package expo.modules.johanautofill

import android.app.Activity.RESULT_OK
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.credentials.CredentialOption
import android.os.*
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService.*
import android.service.credentials.GetCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.exceptions.*
import androidx.credentials.provider.*
import androidx.credentials.provider.CallingAppInfo as Caller
import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import java.math.BigInteger.ONE
import java.security.*
import java.security.interfaces.ECPublicKey
import java.security.spec.*
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PasskeyTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Bytes 0..299 wrapped into byte range; this is the caller's signature, whose SHA-256 forms the
   * origin.
   */
  private val cert = ByteArray(300) { it.toByte() }
  /**
   * The SHA-256 of the relying party id, which opens every authenticator data.
   */
  private val rpHash = sha("example.com".toByteArray())
  private val service = buildService(JohanPasskeyService::class.java).create().get()

  @Before fun install() = AndroidKeyStoreStandIn.install()

  private fun sha(x: ByteArray) = MessageDigest.getInstance("SHA-256").digest(x)
  private fun dec(s: String) = Base64.getUrlDecoder().decode(s)
  /**
   * Concatenates its parts: an Int becomes its low byte, a String its bytes, and anything else
   * must be a ByteArray. So b(0x58, 148) gives two bytes.
   */
  private fun b(vararg p: Any) = p.fold(ByteArray(0)) { a, x -> a + if (x is Int) byteArrayOf(x.toByte()) else if (x is String) x.toByteArray() else x as ByteArray }
  /**
   * Passkey keys are stored under "johan_passkey_" followed by the credential id.
   */
  private fun hasKey(id: String) = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("johan_passkey_$id")
  private fun caller() = CallingAppInfo("com.example.app", SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) })

  /**
   * Returns whatever reached the receiver, result or error, or "none" if neither callback ran
   * before the call returned.
   */
  private fun <R, E : Throwable> outcome(call: (OutcomeReceiver<R, E>) -> Unit): Any? {
    var out: Any? = "none"
    call(object : OutcomeReceiver<R, E> {
      override fun onResult(r: R) { out = r }
      override fun onError(e: E) { out = e }
    })
    return out
  }

  /**
   * Launches PasskeyActivity with the request and an optional credential id, then passes the
   * biometric prompt or fails it with error 10. Idling the main looper lets the result be posted.
   * The result code is RESULT_OK even on failure, because failures travel as exception extras.
   */
  private fun run(action: String, key: String, request: Parcelable, id: String?, ok: Boolean): Intent {
    val activity = buildActivity(PasskeyActivity::class.java, Intent(action).putExtra(key, request).putExtra(PasskeyActivity.EXTRA_CREDENTIAL_ID, id)).setup().get()
    if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "no")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(RESULT_OK, shadowOf(activity).resultCode)
    return shadowOf(activity).resultIntent
  }

  /**
   * A request for rp example.com, user id "u1" and challenge "Y2g"; a non-null hash is a
   * precomputed client data hash.
   */
  private fun create(hash: ByteArray? = null, ok: Boolean = true): Intent {
    val r = CreatePublicKeyCredentialRequest("""{"rp":{"id":"example.com"},"user":{"id":"u1","name":"ann","displayName":"Ann"},"challenge":"Y2g"}""", hash)
    return run(PasskeyActivity.ACTION_CREATE, EXTRA_CREATE_CREDENTIAL_REQUEST, CreateCredentialRequest(caller(), r.type, r.credentialData), null, ok)
  }

  private fun get(id: String, ok: Boolean = true): Intent {
    val o = GetPublicKeyCredentialOption("""{"rpId":"example.com","challenge":"Y2g"}""")
    val request = GetCredentialRequest(caller(), listOf(CredentialOption(o.type, o.requestData, o.candidateQueryData, false)))
    return run(PasskeyActivity.ACTION_GET, EXTRA_GET_CREDENTIAL_REQUEST, request, id, ok)
  }

  /**
   * Each response bundle holds one string entry, which contains the JSON.
   */
  private fun json(b: Bundle) = JSONObject(b.getString(b.keySet().single())!!)

  private fun registration(i: Intent) = json(i.getParcelableExtra(EXTRA_CREATE_CREDENTIAL_RESPONSE, android.credentials.CreateCredentialResponse::class.java)!!.data)

  private fun publicKey(reg: JSONObject) =
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(dec(reg.getJSONObject("response").getString("publicKey")))) as ECPublicKey

  /**
   * The type and message of whichever create or get exception the intent carries.
   */
  private fun failure(i: Intent) = (i.getSerializableExtra(EXTRA_CREATE_CREDENTIAL_EXCEPTION) as? android.credentials.CreateCredentialException)?.run { type + message }
    ?: (i.getSerializableExtra(EXTRA_GET_CREDENTIAL_EXCEPTION) as android.credentials.GetCredentialException).run { type + message }

  /**
   * Describes the intent as "action class credentialId", with the package prefix removed.
   */
  private fun sent(p: PendingIntent) = shadowOf(p).savedIntent.run { "$action ${component!!.className} ${getStringExtra(PasskeyActivity.EXTRA_CREDENTIAL_ID)}" }
    .replace("expo.modules.johanautofill.", "")

  @Test fun serviceOffersTheRpsPasskeys() {
    // Three passkeys: a and b for example.com, with b having an empty user name, and c for another
    // rp.
    for ((id, rp, name) in listOf(Triple("a", "example.com", "ann"), Triple("b", "example.com", ""), Triple("c", "x.org", "cy")))
      PasskeyStore.add(app, StoredPasskey(id, rp, id, name, "", 1))
    fun offer(json: String) = outcome<BeginGetCredentialResponse, GetCredentialException> {
      service.onBeginGetCredentialRequest(BeginGetCredentialRequest(listOf(BeginGetPublicKeyCredentialOption(Bundle(), "o", json))), CancellationSignal(), it)
    }
    fun entries(json: String) = (offer(json) as BeginGetCredentialResponse).credentialEntries.map { it as PublicKeyCredentialEntry }
    val all = entries("""{"rpId":"example.com"}""")
    // Only the requested rp is offered, and an empty user name is shown as the rp id; each entry's
    // intent names its own credential.
    assertEquals(listOf("ann", "example.com"), all.map { it.username })
    assertEquals("PASSKEY_GET PasskeyActivity b", sent(all[1].pendingIntent))
    assertEquals(listOf("example.com"), entries("""{"rpId":"example.com","allowCredentials":[{"id":"b"}]}""").map { it.username })
    // allowCredentials entries must be objects with an id; a plain string fails the whole request.
    assertTrue(offer("""{"rpId":"example.com","allowCredentials":["b"]}""") is GetCredentialUnknownException)
  }

  @Test fun serviceOffersCreationForPasskeysOnly() {
    fun begin(r: BeginCreateCredentialRequest) =
      (outcome<BeginCreateCredentialResponse, CreateCredentialException> { service.onBeginCreateCredentialRequest(r, CancellationSignal(), it) } as BeginCreateCredentialResponse).createEntries
    // Only public key creation gets an entry. A password request gets none, and clearing state
    // succeeds with a null result.
    assertEquals(listOf("PASSKEY_CREATE PasskeyActivity null"), begin(BeginCreatePublicKeyCredentialRequest("{}", null, Bundle())).map { sent(it.pendingIntent) })
    assertTrue(begin(BeginCreatePasswordCredentialRequest(null, Bundle())).isEmpty())
    assertNull(outcome<Void?, ClearCredentialException> { service.onClearCredentialStateRequest(ProviderClearCredentialStateRequest(Caller("p", SigningInfo())), CancellationSignal(), it) })
  }

  @Test fun createStoresAndAttests() {
    val reg = registration(create())
    val id = reg.getString("id")
    val r = reg.getJSONObject("response")
    val authData = PasskeyCrypto.registrationAuthData("example.com", dec(id), publicKey(reg))
    // A three-entry CBOR map: "fmt" maps to "none", "attStmt" is empty, and "authData" is a
    // 148-byte string. That string holds a 32-byte rp hash, 1 flag byte, a 4-byte counter, a
    // 16-byte AAGUID, a 2-byte id length and a 77-byte COSE key, which leaves 16 bytes for the
    // credential id.
    assertArrayEquals(b(0xA3, 0x63, "fmt", 0x64, "none", 0x67, "attStmt", 0xA0, 0x68, "authData", 0x58, 148, authData), dec(r.getString("attestationObject")))
    val client = JSONObject(String(dec(r.getString("clientDataJSON"))))
    val hash = Base64.getUrlEncoder().withoutPadding().encodeToString(sha(cert))
    // The origin ties the response to the caller's certificate through its SHA-256 in unpadded
    // base64url.
    assertEquals("webauthn.create Y2g android:apk-key-hash:$hash", listOf("type", "challenge", "origin").joinToString(" ") { client.getString(it) })
    // createdAt is zeroed before comparing, because it is set at creation time.
    assertEquals(listOf(StoredPasskey(id, "example.com", "u1", "ann", "Ann", 0)), PasskeyStore.all(app).map { it.copy(createdAt = 0) })
    assertTrue(hasKey(id))
  }

  @Test fun signInAssertionVerifies() {
    val reg = registration(create())
    val result = get(reg.getString("id")).getParcelableExtra(EXTRA_GET_CREDENTIAL_RESPONSE, android.credentials.GetCredentialResponse::class.java)!!
    val a = json(result.credential.data).getJSONObject("response")
    val authData = dec(a.getString("authenticatorData"))
    // Sign-in authenticator data is only the rp hash, flags 5 (user present and verified) and a
    // zero counter: 37 bytes with no attested credential.
    assertArrayEquals(b(rpHash, 5, 0, 0, 0, 0), authData)
    assertEquals("u1", a.getString("userHandle"))
    val verifier = java.security.Signature.getInstance("SHA256withECDSA")
    verifier.initVerify(publicKey(reg))
    // The signature covers the authenticator data followed by the SHA-256 of clientDataJSON, and
    // it is checked with the key returned at registration.
    verifier.update(authData + sha(dec(a.getString("clientDataJSON"))))
    assertTrue(verifier.verify(dec(a.getString("signature"))))
  }

  @Test fun failuresInResultAndSameUserReplaced() {
    val first = registration(create()).getString("id")
    val second = registration(create()).getString("id")
    // A second passkey for the same user and rp replaces the first and deletes the first one's
    // key.
    assertFalse(hasKey(first))
    // A client data hash from a caller that is not a verified browser is refused.
    assertEquals(CreateCredentialUnknownException("Caller is not a verified browser").run { type + message }, failure(create(hash = ByteArray(32))))
    assertEquals(CreateCredentialCancellationException().run { type + message }, failure(create(ok = false)))
    assertEquals(listOf(second), PasskeyStore.all(app).map { it.credentialId })
    assertEquals(GetCredentialUnknownException("Passkey not found").run { type + message }, failure(get("nope")))
    assertEquals(GetCredentialCancellationException().run { type + message }, failure(get(second, false)))
  }

  @Test fun moduleListsDeletesAndOpensSettings() {
    buildActivity(MainActivity::class.java).setup()
    val id = registration(create()).getString("id")
    fun call(fn: String, vararg a: Any?) = ExpoHost.call("JohanAutofill", fn, *a)
    assertEquals(true, call("isPasskeySupported"))
    val listed = (call("listPasskeys") as List<*>).single() as Map<*, *>
    assertEquals(listOf("credentialId", "rpId", "userName", "displayName", "createdAt"), listed.keys.toList())
    assertEquals(listOf(id, "example.com", "ann", "Ann"), listed.values.take(4))
    // Deleting an unknown id reports false and a known one true; after that the list is empty.
    assertEquals(listOf(false, true, emptyList<Any>()), listOf(call("deletePasskey", "nope"), call("deletePasskey", id), call("listPasskeys")))
    assertFalse(hasKey(id))
    call("openPasskeySettings")
    assertEquals("android.settings.CREDENTIAL_PROVIDER package:com.meldazo.app", shadowOf(app).nextStartedActivity.run { "$action $data" })
  }

  @Test fun cborHeadsAndNegativeInts() {
    val ints = listOf(23, 24, 255, 256, 65535, 65536, -1, -24, -25, -257).map { Cbor.int(it) }
    // 23 fits in the initial byte (0x17). Values 24..255 take 0x18 plus one byte, values up to
    // 65535 take 0x19 plus two bytes, and larger ones take 0x1A plus four. A negative n is written
    // as -1-n under major type 1: -1 is 0x20, -25 is 0x38 24, and -257 is 0x39 1 0.
    assertArrayEquals(b(0x17, 0x18, 24, 0x18, 255, 0x19, 1, 0, 0x19, 255, 255, 0x1A, 0, 1, 0, 0, 0x20, 0x37, 0x38, 24, 0x39, 1, 0), b(*ints.toTypedArray()))
    // A 65536-byte string gets 0x5A followed by a four-byte length.
    assertArrayEquals(b(0x5A, 0, 1, 0, 0), Cbor.bytes(ByteArray(65536)).copyOf(5))
  }

  @Test fun registrationAuthDataPadsCoordinates() {
    val key = object : ECPublicKey {
      override fun getW() = ECPoint(ONE, ONE.shiftLeft(256) - ONE)
      override fun getParams() = null
      override fun getAlgorithm() = "EC"
      override fun getFormat() = null
      override fun getEncoded() = null
    }
    val id = ByteArray(300) { 7 }
    // A COSE map of five entries: kty 2, alg -7, crv 1, then x and y as 32-byte strings. x = 1 is
    // left-padded with 31 zeros. y = 2^256-1 is exactly 32 bytes of 0xFF, even though its signed
    // BigInteger form carries an extra leading zero.
    val cose = b(0xA5, 1, 2, 3, 0x26, 0x20, 1, 0x21, 0x58, 0x20, ByteArray(31), 1, 0x22, 0x58, 0x20, ByteArray(32) { -1 })
    // Flag 0x45 sets user present, user verified and attested data, and the 300-byte id length is
    // written as 1, 44.
    assertArrayEquals(b(rpHash, 0x45, ByteArray(20), 1, 44, id, cose), PasskeyCrypto.registrationAuthData("example.com", id, key))
  }
}
