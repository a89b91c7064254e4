/*
 * Builds the WebAuthn pieces for ES256 passkeys. Keys are created, looked up, used to sign and
 * deleted in the Android Keystore under an alias derived from the credential id. Authenticator
 * data, the COSE public key and a "none" attestation object are assembled as raw bytes through
 * Cbor. A registration calls generateKey, passes the returned public key to registrationAuthData,
 * then wraps the result with attestationObject; an assertion pairs assertionAuthData with sign.
 */
package expo.modules.johanautofill

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * ES256 (ECDSA P-256 + SHA-256) passkey cryptography backed by the Android Keystore.
 *
 * The private key material never leaves the Keystore; signing happens through the
 * Keystore-bound [Signature]. Using the key requires a recent biometric / device
 * credential confirmation.
 */
object PasskeyCrypto {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS_PREFIX = "johan_passkey_"
    /**
     * Seconds a successful biometric or device-credential check keeps the key usable; after that,
     * sign fails until the user authenticates again.
     */
    private const val AUTH_VALIDITY_SECONDS = 30

    // WebAuthn authenticator-data flags.
    private const val FLAG_UP = 0x01
    /**
     * UP (0x01) with UV (0x04) gives 0x05 for assertions, and adding AT (0x40) gives 0x45 for
     * registrations.
     */
    private const val FLAG_UV = 0x04
    private const val FLAG_AT = 0x40

    /**
     * Unpadded, single-line URL-safe Base64; fromB64url reverses it with the same flags.
     */
    fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun fromB64url(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Every Keystore operation here goes through this alias, so generate, sign and delete must
     * receive the same credential id.
     */
    fun aliasFor(credentialId: String): String = ALIAS_PREFIX + credentialId

    /** Generates an ES256 key in the Keystore gated behind fresh device authentication. */
    fun generateKey(credentialId: String): ECPublicKey {
        // The key may only sign, with SHA-256 on P-256, and each use must fall within
        // AUTH_VALIDITY_SECONDS of a strong biometric or device-credential confirmation.
        val spec = KeyGenParameterSpec.Builder(aliasFor(credentialId), KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(AUTH_VALIDITY_SECONDS, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            .build()
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(spec)
        // Only the public half is returned; the private key stays in the Keystore and is reached
        // later through the alias.
        return generator.generateKeyPair().public as ECPublicKey
    }

    fun publicKeyDer(credentialId: String): ByteArray? {
        // AndroidKeyStore must be loaded before any query, and load(null) does this.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Returns the X.509 SubjectPublicKeyInfo encoding of the key, or null when no entry exists
        // for the alias.
        return keyStore.getCertificate(aliasFor(credentialId))?.publicKey?.encoded
    }

    /** Signs [data] with the Keystore key. Throws UserNotAuthenticatedException if auth expired. */
    fun sign(credentialId: String, data: ByteArray): ByteArray {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // An unknown alias gives null here, which becomes the IllegalStateException below.
        val privateKey = keyStore.getKey(aliasFor(credentialId), null) as? PrivateKey
            ?: throw IllegalStateException("Passkey key not found")
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(data)
        // Produces an ASN.1 DER-encoded ECDSA signature, not the raw 64-byte r||s form.
        return signature.sign()
    }

    fun deleteKey(credentialId: String) {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Deleting an absent credential does nothing rather than throwing.
        if (keyStore.containsAlias(aliasFor(credentialId))) {
            keyStore.deleteEntry(aliasFor(credentialId))
        }
    }

    /** authenticatorData for an assertion: rpIdHash(32) + flags(1) + signCount(4). */
    fun assertionAuthData(rpId: String): ByteArray {
        val flags = (FLAG_UP or FLAG_UV).toByte()
        // signCount is four zero bytes, so the result is always 37 bytes: 32 of hash, 1 of flags,
        // 4 of count.
        return sha256(rpId.toByteArray()) + byteArrayOf(flags) + ByteArray(4)
    }

    /** Registration authData:
     *  rpIdHash(32) + flags(1) + signCount(4) + aaguid(16) + credIdLen(2) + credId + COSE(pub). */
    fun registrationAuthData(rpId: String, credentialId: ByteArray, publicKey: ECPublicKey): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(sha256(rpId.toByteArray()))
        out.write(FLAG_UP or FLAG_UV or FLAG_AT)
        out.write(ByteArray(4)) // signCount
        out.write(ByteArray(16)) // aaguid (zeros)
        // The id length goes out as two big-endian bytes; a 16-byte id writes 0x00 then 0x10.
        out.write((credentialId.size shr 8) and 0xff)
        out.write(credentialId.size and 0xff)
        out.write(credentialId)
        out.write(coseKey(publicKey))
        return out.toByteArray()
    }

    /** attestationObject = {"fmt":"none","attStmt":{},"authData":<authData>} */
    fun attestationObject(authData: ByteArray): ByteArray =
        Cbor.map(listOf(
            Cbor.text("fmt") to Cbor.text("none"),
            Cbor.text("attStmt") to Cbor.map(emptyList()),
            Cbor.text("authData") to Cbor.bytes(authData),
        ))

    /**
     * COSE_Key map with integer labels, with entries encoded in the order they are added.
     */
    private fun coseKey(publicKey: ECPublicKey): ByteArray {
        val entries = mutableListOf<Pair<ByteArray, ByteArray>>()
        entries.add(Cbor.int(1) to Cbor.int(2))             // kty: EC2
        entries.add(Cbor.int(3) to Cbor.int(-7))             // alg: ES256
        entries.add(Cbor.int(-1) to Cbor.int(1))             // crv: P-256
        entries.add(Cbor.int(-2) to Cbor.bytes(unsigned32(publicKey.w.affineX)))
        entries.add(Cbor.int(-3) to Cbor.bytes(unsigned32(publicKey.w.affineY)))
        return Cbor.map(entries)
    }

    /**
     * BigInteger.toByteArray is signed two's complement, so a coordinate with its top bit set
     * comes back as 33 bytes led by 0x00, which the middle branch drops. A coordinate with leading
     * zero bytes comes back shorter, for example 31 bytes, and is left-padded to 32.
     */
    private fun unsigned32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }
}
