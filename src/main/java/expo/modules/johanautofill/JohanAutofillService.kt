/*
 * Runs an Android autofill service that answers fill requests with one locked dataset and turns
 * save requests into a pending save shown by the app's own save screen. A fill request is parsed
 * by AutofillStructureParser, stored as an AutofillSession under a random id, and bound to
 * AutofillAuthenticationActivity through a PendingIntent carrying that id. A save request collects
 * a password and username from the fill contexts, stores them in PendingSaveStore, and opens a
 * deep link carrying only the save id. Both paths build caller details through callerInfo, which
 * asks BrowserTrust about the package, and both log a sanitized summary through logEvent.
 */
package expo.modules.johanautofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.util.Log
import android.widget.RemoteViews
import java.util.UUID

class JohanAutofillService : AutofillService() {
  override fun onCreate() {
    super.onCreate()
    // The companion field stays null until the system creates this service.
    appContext = applicationContext
  }

  override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      callback.onFailure("Autofill requires API 26+")
      return
    }
    try {
      // Only the newest fill context is read; answering null tells the system this screen gets no
      // suggestions.
      val structure = request.fillContexts.lastOrNull()?.structure
      if (structure == null) {
        callback.onSuccess(null)
        return
      }
      val parsed = AutofillStructureParser.parse(structure)
      val fillableIds = parsed.usernameIds + parsed.passwordIds
      // Ignore our own fields and screens with nothing to fill.
      if (parsed.packageName == packageName || fillableIds.isEmpty()) {
        callback.onSuccess(null)
        return
      }
      val caller = callerInfo(parsed)
      logEvent("fill", caller, "user=${parsed.usernameIds.size} pass=${parsed.passwordIds.size}")
      // The random id is the only link between the stored session and the authentication activity,
      // which receives it as an intent extra.
      val sessionId = UUID.randomUUID().toString()
      AutofillSessionStore.put(
        AutofillSession(
          sessionId = sessionId,
          packageName = parsed.packageName,
          webDomain = caller.webDomain,
          webScheme = caller.webScheme,
          trustedBrowser = caller.trustedBrowser,
          knownBrowser = caller.knownBrowser,
          usernameIds = parsed.usernameIds,
          passwordIds = parsed.passwordIds,
        )
      )
      val intent = Intent(this, AutofillAuthenticationActivity::class.java).apply {
        putExtra(AutofillAuthenticationActivity.EXTRA_SESSION_ID, sessionId)
      }
      // The request code comes from the session id's hash, so separate sessions usually get
      // separate PendingIntents, and FLAG_CANCEL_CURRENT replaces any earlier one sharing that
      // code.
      val pendingIntent = PendingIntent.getActivity(
        this,
        sessionId.hashCode(),
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val presentation = RemoteViews(packageName, android.R.layout.simple_list_item_1).apply {
        setTextViewText(
          android.R.id.text1,
          JohanUiLanguage.text(this@JohanAutofillService, "Johan: войти из Хранилища", "Johan: sign in from Vault"),
        )
      }
      // Placeholder dataset locked behind the authentication activity; the
      // field values are left empty here.
      val datasetBuilder = Dataset.Builder(presentation)
      // Each username and password id is registered so the dataset is offered on every one of
      // those fields.
      for (id in fillableIds) {
        datasetBuilder.setValue(id, null, presentation)
      }
      val dataset = datasetBuilder
        .setAuthentication(pendingIntent.intentSender)
        .build()
      val response = FillResponse.Builder()
        .addDataset(dataset)
      // Saving is offered only when a password field exists. With one username and one password
      // field, the type is USERNAME or PASSWORD, the password id is required and the username id
      // is optional. A password-only form saves PASSWORD alone. FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE
      // lets the save prompt fire once every tracked view has gone invisible.
      if (parsed.passwordIds.isNotEmpty()) {
        val saveType = if (parsed.usernameIds.isNotEmpty()) {
          SaveInfo.SAVE_DATA_TYPE_USERNAME or SaveInfo.SAVE_DATA_TYPE_PASSWORD
        } else {
          SaveInfo.SAVE_DATA_TYPE_PASSWORD
        }
        val saveInfoBuilder = SaveInfo.Builder(saveType, parsed.passwordIds.toTypedArray())
        if (parsed.usernameIds.isNotEmpty()) {
          saveInfoBuilder.setOptionalIds(parsed.usernameIds.toTypedArray())
        }
        saveInfoBuilder.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
        response.setSaveInfo(saveInfoBuilder.build())
      }
      callback.onSuccess(response.build())
    } catch (error: Exception) {
      // Only the exception class name is logged, so field contents never reach the log.
      Log.w(TAG, "fill failed: ${error.javaClass.simpleName}")
      callback.onFailure("Autofill unavailable")
    }
  }

  override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      callback.onSuccess()
      return
    }
    try {
      var username = ""
      var password = ""
      var caller: CallerInfo? = null
      // Contexts are walked newest first and the loop stops once both values are found. For a
      // username screen followed by a password screen, the password screen supplies the password
      // and caller, and the older screen then supplies the username.
      for (context in request.fillContexts.asReversed()) {
        val structure = context.structure
        val parsed = AutofillStructureParser.parse(structure)
        val values = AutofillStructureParser.textValues(structure)
        if (password.isEmpty()) {
          // Passwords only need to be non-empty and are kept untrimmed, since spaces may be part
          // of them. The last one wins, so a change-password form saves the new password, not the
          // current one. Usernames below must be non-blank and are trimmed.
          val pass = parsed.passwordIds.asReversed().firstNotNullOfOrNull { values[it]?.takeIf { v -> v.isNotEmpty() } }
          if (pass != null) {
            password = pass
            // The caller comes from the context that gave the password, so the stored package and
            // domain belong to the password's screen.
            caller = callerInfo(parsed)
          }
        }
        if (username.isEmpty()) {
          // Username ids are scanned in forward order, unlike password ids, and the first
          // non-blank value wins.
          username = parsed.usernameIds.firstNotNullOfOrNull { values[it]?.takeIf { v -> v.isNotBlank() } }?.trim() ?: ""
        }
        if (password.isNotEmpty() && username.isNotEmpty()) break
      }
      // Even when there is nothing to save, the callback still reports success.
      if (password.isEmpty() || caller == null || caller.packageName == packageName) {
        Log.i(TAG, "save: nothing to save")
        callback.onSuccess()
        return
      }
      logEvent("save", caller, "login=${username.isNotEmpty()}")
      val saveId = UUID.randomUUID().toString()
      PendingSaveStore.put(
        PendingSave(
          saveId = saveId,
          login = username,
          password = password,
          packageName = caller.packageName,
          webDomain = caller.webDomain.orEmpty(),
          webScheme = caller.webScheme,
          trustedBrowser = caller.trustedBrowser,
          knownBrowser = caller.knownBrowser,
        )
      )
      // The link carries only the save id, and the credentials stay in PendingSaveStore.
      val deepLink = Uri.parse("meldazo://autofill-save").buildUpon()
        .appendQueryParameter("saveId", saveId)
        .build()
      val intent = Intent(Intent.ACTION_VIEW, deepLink).apply {
        // setPackage keeps the link from resolving to another app's activity.
        setPackage(packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      }
      // On API 28+ the save screen is launched through the callback's
      // IntentSender; older versions start it directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val pendingIntent = PendingIntent.getActivity(
          this,
          saveId.hashCode(),
          intent,
          PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // On these versions the system launches the save screen from the returned IntentSender.
        callback.onSuccess(pendingIntent.intentSender)
      } else {
        startActivity(intent)
        callback.onSuccess()
      }
    } catch (error: Exception) {
      Log.w(TAG, "save failed: ${error.javaClass.simpleName}")
      callback.onFailure(
        JohanUiLanguage.text(
          this,
          "Не удалось сохранить пароль",
          "Could not save password",
        )
      )
    }
  }

  /**
   * Caller details shared by the fill and save paths and by logging. fromUrlBar is true only when
   * a URL-bar domain was actually kept.
   */
  private data class CallerInfo(
    val packageName: String,
    val webDomain: String?,
    val webScheme: String,
    val trustedBrowser: Boolean,
    val knownBrowser: Boolean,
    val fromUrlBar: Boolean,
  )

  private fun callerInfo(parsed: AutofillStructureParser.ParseResult): CallerInfo {
    val status = BrowserTrust.check(this, parsed.packageName)
    /**
     * knownBrowser covers every status except NONE, so an unverified browser is known but not
     * trusted.
     */
    val trusted = status == BrowserTrust.Status.TRUSTED
    // A domain read out of a browser URL bar is only kept when the browser
    // is verified.
    val attachDomain = !parsed.domainFromUrlBar || trusted
    /**
     * Example: an unverified browser whose domain came from the URL bar gives attachDomain false,
     * so webDomain is null, webScheme is empty, and fromUrlBar is false.
     */
    return CallerInfo(
      packageName = parsed.packageName,
      webDomain = if (attachDomain) parsed.webDomain else null,
      webScheme = if (attachDomain) parsed.webScheme else "",
      trustedBrowser = trusted,
      knownBrowser = status != BrowserTrust.Status.NONE,
      fromUrlBar = parsed.domainFromUrlBar && attachDomain,
    )
  }

  private fun logEvent(event: String, caller: CallerInfo, extra: String) {
    val browserState = when {
      caller.trustedBrowser -> "trusted"
      caller.knownBrowser -> "unverified"
      else -> "none"
    }
    val domainSource = if (caller.fromUrlBar) "urlbar" else "system"
    // The host is lowercased and keeps only letters, digits, dots and hyphens, up to 80
    // characters. For example, "Ex_ample.COM" becomes "example.com".
    val host = caller.webDomain?.lowercase()
      ?.filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '-' }
      ?.take(80)
    // No usernames or passwords; the host is sanitized and shortened.
    Log.i(
      TAG,
      "$event: pkg=${caller.packageName} browser=$browserState host=${host.orEmpty().ifEmpty { "-" }} scheme=${caller.webScheme.ifEmpty { "-" }} domainFrom=$domainSource $extra",
    )
  }

  companion object {
    private const val TAG = "JohanAutofill"
    /**
     * Volatile makes the value written in onCreate visible to other threads, and the private
     * setter leaves onCreate as the only writer.
     */
    @Volatile
    var appContext: Context? = null
      private set
  }
}
