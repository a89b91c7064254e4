/*
 * Serves passkey creation and sign-in requests that the Android credential framework delivers by
 * intent action. onCreate picks the flow from the action and first shows a biometric or
 * device-credential prompt, running create or get on success and cancel on any prompt error.
 * create makes a random credential id, a key stored under that id through PasskeyCrypto and a
 * PasskeyStore record, then returns registration JSON. get loads the stored passkey named by an
 * intent extra and signs authenticator data plus the client data hash with the key under that id.
 * create, get and cancel each return RESULT_OK and put the response or exception into the result
 * intent through PendingIntentHandler.
 */
package expo.modules.johanautofill

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity launched from the system passkey picker. It confirms the user, then creates or asserts a
 * passkey and returns platform passkey JSON.
 */
class PasskeyActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // An unknown action finishes without setting any result.
    when (intent.action) {
      ACTION_CREATE -> confirmUser(JohanUiLanguage.text(this, "Создать passkey в Johan", "Create passkey in Johan")) { create() }
      ACTION_GET -> confirmUser(JohanUiLanguage.text(this, "Войти с passkey из Johan", "Sign in with a Johan passkey")) { get() }
      else -> finish()
    }
  }

  /**
   * Strong biometrics or the device PIN, pattern or password are both accepted; onSuccess runs on
   * the main executor, and every prompt error, user dismissal included, goes to cancel.
   */
  private fun confirmUser(title: String, onSuccess: () -> Unit) {
    BiometricPrompt.Builder(this)
      .setTitle(title)
      .setAllowedAuthenticators(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
      )
      .build()
      .authenticate(
        CancellationSignal(),
        mainExecutor,
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            onSuccess()
          }

          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = cancel()
        },
      )
  }

  private fun create() {
    val result = Intent()
    try {
      val request = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent)
        ?: error("No create request")
      val create = request.callingRequest as? CreatePublicKeyCredentialRequest ?: error("Not a passkey request")
      val options = JSONObject(create.requestJson)
      val rpId = options.getJSONObject("rp").optString("id").ifEmpty { error("No rp.id") }
      val user = options.getJSONObject("user")
      val challenge = options.getString("challenge")
      // A non-null clientDataHash means the caller built the client data itself, so only a
      // verified browser is served and a placeholder clientDataJSON is returned; otherwise this
      // activity builds client data with an apk-key-hash origin for the calling app.
      val clientData = if (create.clientDataHash != null) {
        requireTrustedBrowser(request.callingAppInfo)
        PLACEHOLDER_CLIENT_DATA
      } else {
        clientData("webauthn.create", challenge, request.callingAppInfo)
      }
      // The 16 random bytes become the base64url credential id, which is also the key's name, so
      // get can later sign with the same key given only this id.
      val rawId = ByteArray(16).also { SecureRandom().nextBytes(it) }
      val credentialId = PasskeyCrypto.b64url(rawId)
      val key = PasskeyCrypto.generateKey(credentialId)
      val authData = PasskeyCrypto.registrationAuthData(rpId, rawId, key)
      // The record is stored before the response JSON is built; missing user fields are stored as
      // empty strings because optString is used.
      PasskeyStore.add(this, StoredPasskey(credentialId, rpId, user.optString("id"), user.optString("name"), user.optString("displayName"), System.currentTimeMillis()))
      val response = JSONObject()
      .put("id", credentialId)
      .put("rawId", credentialId)
      .put("type", "public-key")
      .put("authenticatorAttachment", "platform")
      .put("response", JSONObject()
        .put("clientDataJSON", PasskeyCrypto.b64url(clientData.toByteArray()))
        .put("attestationObject", PasskeyCrypto.b64url(PasskeyCrypto.attestationObject(authData)))
        .put("authenticatorData", PasskeyCrypto.b64url(authData))
        .put("transports", JSONArray(listOf("internal", "hybrid")))
        .put("publicKeyAlgorithm", -7)
        .put("publicKey", PasskeyCrypto.b64url(key.encoded))
      )
      .put("clientExtensionResults", JSONObject().put("credProps", JSONObject().put("rk", true)))
      PendingIntentHandler.setCreateCredentialResponse(result, CreatePublicKeyCredentialResponse(response.toString()))
    } catch (e: Exception) {
      PendingIntentHandler.setCreateCredentialException(result, CreateCredentialUnknownException(e.message))
    }
    setResult(RESULT_OK, result)
    finish()
  }

  private fun get() {
    val result = Intent()
    try {
      val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)
        ?: error("No get request")
      val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        ?: error("Not a passkey request")
      // The credential id comes from the intent extra, not from the request JSON, so the passkey
      // used is the one the launching intent names.
      val credentialId = intent.getStringExtra(EXTRA_CREDENTIAL_ID) ?: error("No credential id")
      val passkey = PasskeyStore.find(this, credentialId) ?: error("Passkey not found")
      val challenge = JSONObject(option.requestJson).getString("challenge")
      // With a caller hash the signature covers that hash, while the returned clientDataJSON is
      // only the placeholder; otherwise the hash is SHA-256 of the JSON built here.
      val (clientData, hash) = if (option.clientDataHash != null) {
        requireTrustedBrowser(request.callingAppInfo)
        PLACEHOLDER_CLIENT_DATA to option.clientDataHash!!
      } else {
        val json = clientData("webauthn.get", challenge, request.callingAppInfo)
        json to PasskeyCrypto.sha256(json.toByteArray())
      }
      val authData = PasskeyCrypto.assertionAuthData(passkey.rpId)
      // The signed bytes are the authenticator data followed directly by the client data hash, the
      // layout a WebAuthn assertion signature covers.
      val signature = PasskeyCrypto.sign(credentialId, authData + hash)
      val response = JSONObject().put("id", credentialId).put("rawId", credentialId).put("type", "public-key").put("authenticatorAttachment", "platform")
        .put("response", JSONObject()
          .put("clientDataJSON", PasskeyCrypto.b64url(clientData.toByteArray()))
          .put("authenticatorData", PasskeyCrypto.b64url(authData))
          .put("signature", PasskeyCrypto.b64url(signature))
          .put("userHandle", passkey.userId))
        .put("clientExtensionResults", JSONObject())
      PendingIntentHandler.setGetCredentialResponse(result, GetCredentialResponse(PublicKeyCredential(response.toString())))
    } catch (e: Exception) {
      PendingIntentHandler.setGetCredentialException(result, GetCredentialUnknownException(e.message))
    }
    setResult(RESULT_OK, result)
    finish()
  }

  /**
   * The exception type follows the action: create gets a create cancellation and every other
   * action gets a get cancellation.
   */
  private fun cancel() {
    val result = Intent()
    if (intent.action == ACTION_CREATE) {
      PendingIntentHandler.setCreateCredentialException(result, CreateCredentialCancellationException())
    } else {
      PendingIntentHandler.setGetCredentialException(result, GetCredentialCancellationException())
    }
    setResult(RESULT_OK, result)
    finish()
  }

  /**
   * The exception thrown here is caught by create or get and returned as an unknown credential
   * exception.
   */
  private fun requireTrustedBrowser(caller: CallingAppInfo) {
    if (!BrowserTrust.isTrustedSigner(caller.packageName, caller.signingInfo)) {
      Log.w(TAG, "passkey: clientDataHash from unverified caller pkg=${caller.packageName}")
      throw IllegalStateException("Caller is not a verified browser")
    }
  }

  /**
   * Builds the clientDataJSON with an `android:apk-key-hash:<sha256(cert)>` origin taken from the caller's
   * first signing certificate.
   */
  private fun clientData(type: String, challenge: String, caller: CallingAppInfo): String {
    // Only the first signing certificate sets the origin; a caller with no signers is rejected.
    val cert = caller.signingInfo.apkContentsSigners.firstOrNull()?.toByteArray()
      ?: throw IllegalStateException("Caller is not signed")
    val origin = "android:apk-key-hash:" + PasskeyCrypto.b64url(PasskeyCrypto.sha256(cert))
    return JSONObject()
      .put("type", type)
      .put("challenge", challenge)
      .put("origin", origin)
      .put("androidPackageName", caller.packageName)
      .toString()
  }

  /**
   * The two actions must match the intents that launch this activity, and get reads the credential
   * id from EXTRA_CREDENTIAL_ID.
   */
  companion object {
    const val ACTION_CREATE = "expo.modules.johanautofill.PASSKEY_CREATE"
    const val ACTION_GET = "expo.modules.johanautofill.PASSKEY_GET"
    const val EXTRA_CREDENTIAL_ID = "johan.passkey.credential_id"
    private const val PLACEHOLDER_CLIENT_DATA = "{}"
    private const val TAG = "JohanAutofill"
  }
}
