/*
 * Keeps passkey metadata as one JSON array string in private SharedPreferences and keeps it in
 * step with the Keystore keys in PasskeyCrypto. Replacing or removing an entry deletes the
 * matching key before the list is rewritten. Every read parses the whole list again, and every
 * change rewrites it through save.
 */
package expo.modules.johanautofill

import android.content.Context
import org.json.JSONArray

/**
 * Persisted passkeys, keyed per relying party. Private key material lives separately in the
 * Android Keystore ([PasskeyCrypto]); this store only keeps the non-secret metadata.
 */
object PasskeyStore {
    private const val PREFS = "johan_passkeys"
    private const val KEY = "list"

    @Synchronized
    fun all(context: Context): List<StoredPasskey> {
        // A missing list and one that fails to parse both read as empty rather than throwing.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { StoredPasskey.fromJson(array.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun forRp(context: Context, rpId: String): List<StoredPasskey> =
        all(context).filter { it.rpId == rpId }

    fun find(context: Context, credentialId: String): StoredPasskey? =
        all(context).firstOrNull { it.credentialId == credentialId }

    /**
     * Synchronized on the object, so the read-modify-write steps in add and remove cannot
     * interleave; forRp and find reach the lock through all.
     */
    @Synchronized
    fun add(context: Context, passkey: StoredPasskey) {
        // One passkey per (rp, user): replace any existing credential.
        val replaced = all(context).filter { it.rpId == passkey.rpId && it.userId == passkey.userId }
        // Keys of the replaced entries are deleted before the new list is saved.
        replaced.forEach { PasskeyCrypto.deleteKey(it.credentialId) }
        save(context, all(context).filterNot { it in replaced } + passkey)
    }

    @Synchronized
    fun remove(context: Context, credentialId: String): Boolean {
        val current = all(context)
        if (current.none { it.credentialId == credentialId }) return false
        PasskeyCrypto.deleteKey(credentialId)
        save(context, current.filterNot { it.credentialId == credentialId })
        return true
    }

    private fun save(context: Context, list: List<StoredPasskey>) {
        val array = JSONArray()
        list.forEach { array.put(it.toJson()) }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
    }
}
