package expo.modules.johanautofill

import org.json.JSONObject

/**
 * A stored passkey credential record, with a JSON round-trip via [toJson] / [fromJson].
 */
data class StoredPasskey(
  val credentialId: String,
  val rpId: String,           // relying-party ID the credential is bound to
  val userId: String,
  val userName: String,
  val displayName: String,
  val createdAt: Long,
) {
  /**
   * Writes all six fields, so fromJson of this output rebuilds an equal record; createdAt goes out
   * as a JSON number, matching optLong on the way back.
   */
  fun toJson(): JSONObject =
    JSONObject()
      .put("credentialId", credentialId)
      .put("rpId", rpId)
      .put("userId", userId)
      .put("userName", userName)
      .put("displayName", displayName)
      .put("createdAt", createdAt)

  companion object {
    // credentialId and rpId are required; the other fields fall back to "" / 0 when absent.
    fun fromJson(json: JSONObject): StoredPasskey = StoredPasskey(
      credentialId = json.getString("credentialId"),
      rpId = json.getString("rpId"),
      userId = json.optString("userId"),
      userName = json.optString("userName"),
      displayName = json.optString("displayName"),
      createdAt = json.optLong("createdAt"),
    )
  }
}
