package expo.modules.johanautofill

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.autofill.AutofillManager

/**
 * Unlock facade for an autofill session.
 *
 * It routes the user into the app's picker route via a deep link. Once a
 * credential is chosen, it arrives here through [AutofillAuthHolder]; this
 * activity wraps it into the result `Dataset` and returns `RESULT_OK` with
 * `EXTRA_AUTHENTICATION_RESULT`.
 */
class AutofillAuthenticationActivity : Activity() {

  private var sessionId: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val id = intent.getStringExtra(EXTRA_SESSION_ID)
    // An unknown or already consumed session ends at once with RESULT_CANCELED. sessionId is still
    // null here, so cancelFill has nothing to clear.
    if (id.isNullOrBlank() || AutofillSessionStore.peek(id) == null) {
      cancelFill()
      return
    }

    sessionId = id
    // Register before launching the picker, so a deliver that arrives at any later point finds
    // this instance.
    AutofillAuthHolder.register(this, id)
    val session = AutofillSessionStore.peek(id)

    val pickerUri = Uri.parse("meldazo://autofill-picker")
      .buildUpon()
      .appendQueryParameter("sessionId", id)
      .also { uri ->
        if (session != null && session.packageName.isNotBlank()) {
          uri.appendQueryParameter("packageName", session.packageName)
        }
        if (session != null && !session.webDomain.isNullOrBlank()) {
          uri.appendQueryParameter("webDomain", session.webDomain)
        }
      }
      .build()
    val deepLink = Intent(Intent.ACTION_VIEW, pickerUri).apply {
          // Restricting the intent to this app's own package means only this app resolves the
          // picker URI that carries the session id.
          setPackage(packageName)
          addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
              Intent.FLAG_ACTIVITY_SINGLE_TOP,
          )
        }

    startActivity(deepLink)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Don't persist sessionId across config changes: this Activity is purely
    // transient.
  }

  /** Called via [AutofillAuthHolder.deliver] with the chosen credential. */
  fun deliverFill(login: String, password: String) {
    val id = sessionId ?: run {
      cancelFill()
      return
    }
    // remove consumes the session. A repeated deliverFill finds nothing and cancels.
    val session = AutofillSessionStore.remove(id)
    if (session == null) {
      cancelFill()
      return
    }
    try {
      val dataset = AutofillResponseBuilder.buildDataset(session, login, password)
      val data = Intent().apply {
        putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset)
      }
      setResult(RESULT_OK, data)
    } catch (e: Exception) {
      setResult(RESULT_CANCELED)
    } finally {
      // Runs whatever the outcome, so every delivery ends with this activity unregistered and
      // finished.
      AutofillAuthHolder.unregister(id)
      sessionId = null
      finish()
    }
  }

  /** Ends the flow without applying a fill. */
  fun cancelFill() {
    sessionId?.let {
      AutofillSessionStore.remove(it)
      AutofillAuthHolder.unregister(it)
    }
    sessionId = null
    setResult(RESULT_CANCELED)
    finish()
  }

  override fun onDestroy() {
    // If the activity is destroyed before a deliver or cancel, drop its session and registration.
    // After deliverFill or cancelFill, sessionId is already null and this does nothing.
    sessionId?.let {
      AutofillSessionStore.remove(it)
      AutofillAuthHolder.unregister(it)
      sessionId = null
    }
    super.onDestroy()
  }

  companion object {
    const val EXTRA_SESSION_ID: String = "johan.autofill.session_id"
  }
}
