/*
 * Keeps fill sessions in a concurrent map by sessionId; put replaces any entry that shares that
 * id.
 */
package expo.modules.johanautofill

import java.util.concurrent.ConcurrentHashMap

object AutofillSessionStore {
  private val sessions = ConcurrentHashMap<String, AutofillSession>()

  fun put(session: AutofillSession) {
    sessions[session.sessionId] = session
  }

  /**
   * Reads without removing, so the session stays available to remove.
   */
  fun peek(sessionId: String): AutofillSession? = sessions[sessionId]

  fun remove(sessionId: String): AutofillSession? = sessions.remove(sessionId)
}
