// Stand-in for Google Play services' sign-in provider that answers Credential Manager's "Sign in with
// Google" requests on a device (not rebuilt). androidx.credentials instantiates it with a Context from the
// class named by the androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data of a service in the app's
// package info; the host side (tests, the start launcher) registers that service ([serviceInfo]) with
// Robolectric's package manager. Its caller picks the account the user signs in with, or says the user
// cancels; the answer is a Google ID token credential whose token is an unsigned JWT.
package standin.signin

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class SignInWithGoogleProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
  companion object {
    /** The account (its e-mail address) the user signs in with; null when the device has none. */
    @Volatile var account: String? = null

    /** Whether the user dismisses the sign-in sheet. */
    @Volatile var userCancels = false

    /** How long an issued ID token is valid. */
    const val TOKEN_LIFETIME_SECONDS = 3600L

    /** A service of [context]'s package whose meta-data names this provider to androidx.credentials. */
    fun serviceInfo(context: Context): ServiceInfo = ServiceInfo().apply {
      packageName = context.packageName
      name = SignInWithGoogleProvider::class.java.name
      metaData = Bundle().apply {
        putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", SignInWithGoogleProvider::class.java.name)
      }
    }
  }

  override fun isAvailableOnDevice(): Boolean = true

  override fun onGetCredential(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
  ) {
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
    val email = account
    when {
      userCancels -> executor.execute { callback.onError(GetCredentialCancellationException("User cancelled")) }
      option == null || email == null ->
        executor.execute { callback.onError(NoCredentialException("No Google account")) }
      else -> {
        val credential = GoogleIdTokenCredential.Builder()
          .setId(email)
          .setIdToken(idToken(option, email))
          .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
      }
    }
  }

  private fun idToken(option: GetSignInWithGoogleOption, email: String): String {
    val now = System.currentTimeMillis() / 1000
    val header = JSONObject().put("alg", "none").put("typ", "JWT")
    val payload = JSONObject()
      .put("iss", "https://accounts.google.com")
      .put("aud", option.serverClientId)
      .put("sub", email)
      .put("email", email)
      .put("iat", now)
      .put("exp", now + TOKEN_LIFETIME_SECONDS)
    option.nonce?.let { payload.put("nonce", it) }
    val encoder = Base64.getUrlEncoder().withoutPadding()
    return listOf(header, payload).joinToString(".", postfix = ".") {
      encoder.encodeToString(it.toString().toByteArray())
    }
  }

  override fun onClearCredential(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>
  ) {
    executor.execute { callback.onResult(null) }
  }

  override fun onCreateCredential(
    context: Context,
    request: CreateCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
  ) {
    executor.execute { callback.onError(CreateCredentialUnsupportedException("Sign-in only")) }
  }
}
