package expo.modules.johanautofill

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-scoped registry that links each in-flight [sessionId] to the
 * [AutofillAuthenticationActivity] instance that launched the unlock picker.
 *
 * [deliver] forwards `(login, password)` back to the activity, which then
 * wraps the result into the `EXTRA_AUTHENTICATION_RESULT` the system needs to
 * actually apply the fill — and closes itself.
 *
 * Lifecycle invariants:
 *   * [register] is called from [AutofillAuthenticationActivity.onCreate].
 *   * [unregister] is called from `onDestroy` and from `deliverFill` /
 *     `cancelFill`, whichever fires first. Idempotent.
 */
object AutofillAuthHolder {
  /**
   * Holds one activity per session id. Registering an id again replaces the earlier activity.
   * deliver and cancel may be called off the main thread, which is why they hop to the UI thread.
   */
  private val activities = ConcurrentHashMap<String, AutofillAuthenticationActivity>()

  fun register(activity: AutofillAuthenticationActivity, sessionId: String) {
    activities[sessionId] = activity
  }

  fun unregister(sessionId: String) {
    activities.remove(sessionId)
  }

  /** Deliver the chosen credential onto the live activity, if any. */
  fun deliver(sessionId: String, login: String, password: String) {
    // Removing rather than reading means at most one deliver or cancel reaches the activity. Any
    // later call for the same id returns quietly.
    val activity = activities.remove(sessionId) ?: return
    // deliverFill sets the result and finishes, so it has to run on the main thread.
    activity.runOnUiThread { activity.deliverFill(login, password) }
  }

  /** Cancel the unlock flow — no fill is applied. */
  fun cancel(sessionId: String) {
    val activity = activities.remove(sessionId) ?: return
    activity.runOnUiThread { activity.cancelFill() }
  }
}
