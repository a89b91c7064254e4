package expo.modules.johanautofill

import android.view.autofill.AutofillId

/**
 * Snapshot of one fill request round-trip, keyed by [sessionId] in
 * [AutofillSessionStore] and consumed by [AutofillAuthenticationActivity].
 */
data class AutofillSession(
  val sessionId: String,
  val packageName: String,
  val webDomain: String?,
  val webScheme: String,
  val trustedBrowser: Boolean,
  val knownBrowser: Boolean,
  val usernameIds: List<AutofillId>,
  val passwordIds: List<AutofillId>,
)
