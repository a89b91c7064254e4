package expo.modules.johanautofill

import java.util.concurrent.ConcurrentHashMap

/** In-memory hand-off of pending saves; entries expire after [TTL_MS]. */
object PendingSaveStore {
    private const val TTL_MS = 5 * 60 * 1000L
    private val saves = ConcurrentHashMap<String, PendingSave>()

    fun put(save: PendingSave) {
        // Opportunistically drop anything that never got consumed.
        val now = System.currentTimeMillis()
        // Expired entries are purged only when a new save is put.
        saves.values.removeIf { now - it.createdAt > TTL_MS }
        saves[save.saveId] = save
    }

    /** Removes and returns the save, or null if unknown/expired. */
    fun take(saveId: String): PendingSave? {
        val save = saves.remove(saveId) ?: return null
        // An expired entry has already been removed here, so it can never be taken later.
        if (System.currentTimeMillis() - save.createdAt > TTL_MS) return null
        return save
    }
}
