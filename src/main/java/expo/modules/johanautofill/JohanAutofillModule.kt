package expo.modules.johanautofill

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.autofill.AutofillManager
import androidx.credentials.CredentialManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Native bridge for the app: complete autofill, Passkey (Credential Manager),
 * and Android Autofill system settings.
 */
class JohanAutofillModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JohanAutofill")

    // ---------- UI locale ----------

    Function("getSystemLocale") {
      val locales = context.resources.configuration.locales
      // The first entry is the user's top preference. "en" is used when none is set.
      locales.get(0)?.toLanguageTag() ?: "en"
    }

    Function("setAppLanguage") { locale: String ->
      JohanUiLanguage.set(context, locale)
    }

    // ---------- Autofill: capability & enablement ----------

    Function("isAutofillSupported") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    Function("isAutofillEnabled") {
      isOurAutofillServiceEnabled()
    }

    /** Returns web match context recorded for this Autofill requestId, if the service captured any. */
    Function("getAutofillMatchContext") { requestId: String ->
      val s = AutofillSessionStore.peek(requestId) ?: return@Function null
      // A missing webDomain is sent as an empty string, while takePendingSave passes its webDomain
      // through unchanged.
      mapOf(
        "packageName" to s.packageName,
        "webDomain" to (s.webDomain ?: ""),
        "webScheme" to s.webScheme,
        "trustedBrowser" to s.trustedBrowser,
        "knownBrowser" to s.knownBrowser
      )
    }

    /** Drains a captured save/update intent recorded by the service for this requestId. */
    Function("takePendingSave") { requestId: String ->
      val p = PendingSaveStore.take(requestId) ?: return@Function null
      // take consumes the entry, so a second call for the same requestId returns null.
      // getAutofillMatchContext only peeks and can be read repeatedly.
      mapOf(
        "login" to p.login,
        "password" to p.password,
        "packageName" to p.packageName,
        "webDomain" to p.webDomain,
        "webScheme" to p.webScheme,
        "trustedBrowser" to p.trustedBrowser,
        "knownBrowser" to p.knownBrowser
      )
    }

    // ---------- Autofill: complete / cancel ----------

    AsyncFunction("completeAutofill") { requestId: String, login: String, password: String ->
      AutofillAuthHolder.deliver(requestId, login, password)
    }

    AsyncFunction("cancelAutofill") { requestId: String ->
      AutofillAuthHolder.cancel(requestId)
    }

    /** Sends the app to the background so the foreground returns to the caller (browser/app). */
    AsyncFunction("returnToCallingApp") {
      val activity = appContext.currentActivity
      // moveTaskToBack runs on the UI thread. With no current activity this is a no-op.
      activity?.runOnUiThread {
        activity.moveTaskToBack(true)
      }
    }

    // ---------- Passkey (Credential Manager API 34+) ----------

    /** Whether this device can run native passkey flows (Android 14+). */
    Function("isPasskeySupported") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
    }

    /** Stored passkey summaries (metadata only — no key material). */
    Function("listPasskeys") {
      PasskeyStore.all(context).map { p ->
        mapOf(
          "credentialId" to p.credentialId,
          "rpId" to p.rpId,
          "userName" to p.userName,
          "displayName" to p.displayName,
          "createdAt" to p.createdAt.toDouble()
        )
      }
    }

    Function("deletePasskey") { credentialId: String ->
      PasskeyStore.remove(context, credentialId)
    }

    /**
     * Opens the system Credential Manager settings flow.
     * Falls back to generic Android Settings if unavailable.
     */
    AsyncFunction("openPasskeySettings") {
      // Below API 34 this does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try {
          CredentialManager.create(context).createSettingsPendingIntent().send()
        } catch (e: Exception) {
          // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
          val intent = Intent(Settings.ACTION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          context.startActivity(intent)
        }
      }
    }

    // ---------- Autofill Settings ----------

    /** Opens the system dialog to choose this app as the default autofill service. */
    AsyncFunction("openAutofillSettings") {
      openAutofillSettingsInternal()
    }
  }

  /**
   * Prefers the application context so no Activity is held, falling back to the React context
   * itself; every function that uses it throws if the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: appContext.reactContext
      ?: throw IllegalStateException("React context is null")

  private fun isOurAutofillServiceEnabled(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    val afm = context.getSystemService(AutofillManager::class.java) ?: return false
    if (!afm.hasEnabledAutofillServices()) return false
    val ours = ComponentName(context, JohanAutofillService::class.java)
    // Another app's service being the system default yields false, even though some autofill
    // service is enabled.
    return afm.getAutofillServiceComponentName() == ours
  }

  private fun openAutofillSettingsInternal() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
      // The package URI must name this app, or the system rejects the request.
      data = Uri.parse("package:${context.packageName}")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
  }
}
