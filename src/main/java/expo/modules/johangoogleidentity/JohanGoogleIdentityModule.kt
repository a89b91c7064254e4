/*
 * Runs Google sign-in through Android Credential Manager for an Expo module and resolves each
 * JavaScript promise with a status map rather than rejecting it. Every entry point posts its work
 * to the main looper, so the single `active` slot and the timeouts are only touched on that
 * thread. A sign-in request checks its inputs, claims `active`, schedules a timeout and then
 * starts the credential request. The result, the error, the timeout, `cancel` and destroy all race
 * to call `finish`, and only the first one settles the promise. Clearing credential state first
 * cancels any active sign-in, then uses its own settle flag and a five-second timeout.
 */
package expo.modules.johangoogleidentity

import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.content.MutableContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executor

class JohanGoogleIdentityModule : Module() {
  /**
   * Ties one JavaScript promise to the signal given to Credential Manager, and keeps the timeout
   * so that `finish` can unschedule it.
   */
  private class Pending(val promise: Promise, val signal: CancellationSignal) {
    var timeout: Runnable? = null
  }

  private val main = Handler(Looper.getMainLooper())
  /**
   * Callbacks run on the main looper, the same thread that reads and writes `active`.
   */
  private val executor = Executor { runnable -> main.post(runnable) }
  /**
   * Holds at most one sign-in at a time. `Pending` does not override equals, so comparisons
   * against it are by identity.
   */
  private var active: Pending? = null

  override fun definition() = ModuleDefinition {
    Name("JohanGoogleIdentity")
    AsyncFunction("authenticate") { nonce: String, webClientId: String, expiresAt: Double, promise: Promise ->
      main.post { authenticate(nonce, webClientId, expiresAt, promise) }
    }
    // Returns at once. The outcome reaches JavaScript as "cancelled" on the pending authenticate
    // promise.
    Function("cancel") {
      main.post(::cancelActive)
      Unit
    }
    AsyncFunction("clearCredentialState") { promise: Promise ->
      main.post { clearProviderState(promise) }
    }
    OnDestroy { main.post(::cancelActive) }
  }

  private fun finish(pending: Pending, status: String, idToken: String? = null) {
    // Only the first caller for the current request gets past this check, so any later result,
    // error or timeout is ignored.
    if (active != pending) return
    active = null
    pending.timeout?.let(main::removeCallbacks)
    pending.timeout = null
    if (status == "success" && idToken != null) {
      pending.promise.resolve(mapOf("status" to status, "idToken" to idToken))
      return
    }
    pending.promise.resolve(mapOf("status" to status))
  }

  private fun cancelActive() {
    val pending = active ?: return
    // Finishing before cancelling the signal means a later cancellation error finds `active`
    // cleared and leaves "cancelled" in place.
    finish(pending, "cancelled")
    pending.signal.cancel()
  }

  private fun authenticate(
    nonce: String,
    webClientId: String,
    expiresAt: Double,
    promise: Promise
  ) {
    // `expiresAt` is in epoch milliseconds. For example, now + 90000 gives a 90-second timeout. A
    // NaN value would make `remaining <= 0.0` false, so `isFinite` is what rejects it.
    val remaining = expiresAt - System.currentTimeMillis()
    if (!expiresAt.isFinite() || remaining <= 0.0) {
      promise.resolve(mapOf("status" to "expired"))
      return
    }

    // A busy slot or malformed input returns early without touching `active`, so any request
    // already running is unaffected.
    if (
      active != null ||
      !nonce.matches(Regex("^[A-Za-z0-9_-]{43}$")) ||
      !webClientId.matches(Regex("^[A-Za-z0-9-]+\\.apps\\.googleusercontent\\.com$"))
    ) {
      promise.resolve(mapOf("status" to "unavailable"))
      return
    }

    val currentActivity = appContext.currentActivity
    if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
      promise.resolve(mapOf("status" to "unavailable"))
      return
    }

    val pending = Pending(promise, CancellationSignal())
    // The slot is claimed before the request starts, so any further authenticate call is refused
    // as busy.
    active = pending
    val timeout = Runnable {
      finish(pending, "expired")
      pending.signal.cancel()
    }
    pending.timeout = timeout
    // Expires at the caller's deadline, but never later than five minutes from now.
    main.postDelayed(timeout, minOf(remaining.toLong(), 5 * 60_000L))

    try {
      val request =
        GetCredentialRequest.Builder()
          .addCredentialOption(
            GetSignInWithGoogleOption.Builder(webClientId).setNonce(nonce).build()
          )
          .build()
      CredentialManager.create(currentActivity)
        .getCredentialAsync(
          MutableContextWrapper(currentActivity),
          request,
          pending.signal,
          executor,
          object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
            override fun onResult(result: GetCredentialResponse) {
              // Drops a result that arrives after a timeout or cancel has already settled the
              // request.
              if (active != pending) return
              // A result handled at or after the deadline counts as expired, even if the timeout
              // runnable has not run yet.
              if (System.currentTimeMillis() >= expiresAt) {
                finish(pending, "expired")
                return
              }
              try {
                val credential = result.credential
                if (
                  credential !is CustomCredential ||
                    credential.type !in
                      setOf(
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL
                      )
                ) {
                  finish(pending, "unavailable")
                  return
                }
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                // Rejects an empty token and any token longer than 16,000 characters.
                if (idToken.isBlank() || idToken.length > 16_000) {
                  finish(pending, "unavailable")
                  return
                }
                finish(pending, "success", idToken)
              } catch (_: Exception) {
                // Covers a failure of `createFrom` to parse the credential data.
                finish(pending, "unavailable")
              }
            }

            override fun onError(e: GetCredentialException) {
              // A dismissed sign-in maps to "cancelled", and every other error maps to
              // "unavailable".
              finish(
                pending,
                if (e is GetCredentialCancellationException) "cancelled" else "unavailable"
              )
            }
          }
        )
    } catch (_: Exception) {
      // The request failed to start, so this frees the slot and cancels the timeout and the
      // signal.
      finish(pending, "unavailable")
      pending.signal.cancel()
    }
  }

  private fun clearProviderState(promise: Promise) {
    // Any sign-in still running resolves as "cancelled" before the clear begins.
    cancelActive()
    val context = appContext.reactContext
    if (context == null) {
      promise.resolve(false)
      return
    }
    val signal = CancellationSignal()
    // Ensures the promise resolves only once. For example, after the 5000 ms timeout resolves
    // false, a late onResult is ignored.
    var settled = false
    var timeout: Runnable? = null
    fun finishClear(success: Boolean) {
      if (settled) return
      settled = true
      timeout?.let(main::removeCallbacks)
      promise.resolve(success)
    }
    timeout = Runnable {
      finishClear(false)
      signal.cancel()
    }
    main.postDelayed(timeout, 5_000)
    try {
      CredentialManager.create(context)
        .clearCredentialStateAsync(
          ClearCredentialStateRequest(),
          signal,
          executor,
          object : CredentialManagerCallback<Void?, ClearCredentialException> {
            override fun onResult(result: Void?) = finishClear(true)

            override fun onError(e: ClearCredentialException) = finishClear(false)
          }
        )
    } catch (_: Exception) {
      // A synchronous failure resolves false; the `settled` check prevents the timeout from
      // resolving again.
      finishClear(false)
    }
  }
}
