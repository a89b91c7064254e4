// Stand-in for the device's "AndroidKeyStore" JCA provider (the Android Keystore). Keys are plain
// JDK EC key pairs kept in memory under their alias; the user-authentication window a
// KeyGenParameterSpec asks for is not enforced.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
  init {
    putService(object : Service(this, "KeyPairGenerator", "EC", EcGenerator::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = EcGenerator()
    })
    putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Store()
    })
  }

  /** KeyPairGenerator "EC": takes a KeyGenParameterSpec and stores the pair under its alias. */
  class EcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec
        ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("KeyGenParameterSpec required")

    override fun generateKeyPair(): KeyPair {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      // Any provider but this one makes the key (the stand-in is added last).
      val generator = KeyPairGenerator.getInstance("EC")
      generator.initialize(spec.algorithmParameterSpec)
      return generator.generateKeyPair().also { keys[spec.keystoreAlias] = it }
    }
  }

  /** A certificate that only carries the public key; it has no encoded form. */
  class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey(): PublicKey = key

    override fun getEncoded(): ByteArray = throw UnsupportedOperationException("Not encoded")

    override fun verify(key: PublicKey?) = throw UnsupportedOperationException("Not signed")

    override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException("Not signed")

    override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
  }

  /** KeyStore "AndroidKeyStore": loads with null, then looks up and deletes keys by alias. */
  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
      if (stream != null) throw IllegalArgumentException("AndroidKeyStore loads with null")
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private

    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { PublicKeyCertificate(it.public) }

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()

    override fun engineGetCreationDate(alias: String): Date = unsupported()

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

    override fun engineAliases(): Enumeration<String> = unsupported()

    override fun engineSize(): Int = unsupported()

    override fun engineIsKeyEntry(alias: String): Boolean = unsupported()

    override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()

    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not in the stand-in")
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, KeyPair>()

    /**
     * Adds the provider unless this class's own is already there. Any other "AndroidKeyStore"
     * (Robolectric's, or one loaded by another sandbox's class loader) is removed first.
     */
    @JvmStatic
    @Synchronized
    fun install() {
      if (Security.getProvider(NAME) is AndroidKeyStoreStandIn) return
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
