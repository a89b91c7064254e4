/*
 * Runs an Android Credential Manager provider that offers stored passkeys for sign-in and a single
 * entry for creating new passkeys. Get requests are parsed from their WebAuthn JSON, matched
 * against PasskeyStore by relying party and allow list, and turned into entries whose pending
 * intents open PasskeyActivity with the chosen credential id. Create requests for passkeys get one
 * localized entry that opens PasskeyActivity in create mode. Labels pass through JohanUiLanguage,
 * so its saved setting or the system locale picks the text shown.
 */
package expo.modules.johanautofill

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import org.json.JSONObject

class JohanPasskeyService : CredentialProviderService() {
    override fun onBeginGetCredentialRequest(
        request: BeginGetCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>
    ) {
        // Any exception here, including JSONException from malformed request JSON, drops every
        // entry gathered so far and reports one unknown error for the whole request.
        try {
            val entries = ArrayList<CredentialEntry>()
            request.beginGetCredentialOptions.forEach { option ->
                if (option !is BeginGetPublicKeyCredentialOption) return@forEach
                val json = JSONObject(option.requestJson)
                val rpId = json.optString("rpId")
                // optString yields an empty string when rpId is absent, so such an option offers
                // nothing.
                if (rpId.isEmpty()) return@forEach
                // Collects the credential ids from allowCredentials; a missing array gives an
                // empty set, and a non-object element throws and fails the request.
                val allowed = json.optJSONArray("allowCredentials")?.let { array ->
                    (0 until array.length()).map { index -> array.getJSONObject(index).optString("id") }.toSet()
                } ?: emptySet()
                PasskeyStore.forRp(this, rpId).forEach { passkey ->
                    // An empty allow list offers every passkey stored for the relying party.
                    if (allowed.isNotEmpty() && passkey.credentialId !in allowed) return@forEach
                    val intent = Intent(this, PasskeyActivity::class.java)
                        .setAction(PasskeyActivity.ACTION_GET)
                        .putExtra(PasskeyActivity.EXTRA_CREDENTIAL_ID, passkey.credentialId)
                    // The entry title falls back from user name to display name to rpId, so
                    // userName "" with displayName "Ann" shows "Ann".
                    entries.add(
                        PublicKeyCredentialEntry.Builder(
                            this,
                            passkey.userName.ifEmpty { passkey.displayName.ifEmpty { rpId } },
                            pendingIntent(intent, passkey.credentialId.hashCode()),
                            option
                        )
                            .setDisplayName(passkey.displayName.ifEmpty { null })
                            .build()
                    )
                }
            }
            callback.onResult(BeginGetCredentialResponse(entries))
        } catch (error: Exception) {
            callback.onError(GetCredentialUnknownException(error.message))
        }
    }

    override fun onBeginCreateCredentialRequest(
        request: BeginCreateCredentialRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>
    ) {
        // Other create types get an empty response, so this provider offers nothing for them.
        if (request !is BeginCreatePublicKeyCredentialRequest) {
            callback.onResult(BeginCreateCredentialResponse(emptyList()))
            return
        }
        try {
            // The intent carries no extras.
            val intent = Intent(this, PasskeyActivity::class.java).setAction(PasskeyActivity.ACTION_CREATE)
            callback.onResult(
                BeginCreateCredentialResponse(
                    listOf(
                        CreateEntry.Builder(
                            JohanUiLanguage.text(this, "Johan Хранилище", "Johan Vault"),
                            pendingIntent(intent, CREATE_REQUEST_CODE)
                        )
                            .setDescription(
                                JohanUiLanguage.text(
                                    this,
                                    "Passkey хранится на этом телефоне и открывается отпечатком",
                                    "Passkey is stored on this phone and unlocked with your fingerprint"
                                )
                            )
                            .build()
                    )
                )
            )
        } catch (error: Exception) {
            callback.onError(CreateCredentialUnknownException(error.message))
        }
    }

    override fun onClearCredentialStateRequest(
        request: ProviderClearCredentialStateRequest,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<Void?, ClearCredentialException>
    ) {
        // The provider reports success at once.
        callback.onResult(null)
    }

    private fun pendingIntent(intent: Intent, requestCode: Int): PendingIntent {
        // FLAG_MUTABLE lets the system add the request data to the intent when the entry is
        // picked.
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        /**
         * Fixed request code for the single create entry.
         */
        private const val CREATE_REQUEST_CODE = 27247
    }
}
