package expo.modules.johanautofill

/**
 * A typed credential waiting to be stored. It lives only in memory, keyed by [saveId].
 */
data class PendingSave(
    val saveId: String,
    val login: String,
    val password: String,
    val packageName: String,
    val webDomain: String,
    val webScheme: String,
    val trustedBrowser: Boolean,
    val knownBrowser: Boolean,
    val createdAt: Long = System.currentTimeMillis(),
)
