/*
 * Prepares the JCA provider list for sshj once per process. SshLinks.open calls configure before
 * building any client, so the full provider is registered before algorithms are looked up.
 */
package expo.modules.johanterminal

import java.security.Security
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * sshj looks its algorithms up in the provider named "BC". Android ships a cut-down "BC" that lacks
 * some of them, so bcprov's full provider takes its name and its place in the list.
 */
object JohanSshSecurity {
  private var configured = false

  /** Once per process; later calls do nothing. */
  @Synchronized
  fun configure() {
    if (configured) return
    val providers = Security.getProviders()
    val index = providers.indexOfFirst { it.name == BouncyCastleProvider.PROVIDER_NAME }
    if (index < 0) {
      // Appended, so the platform's providers stay first for everyone else in the process.
      Security.addProvider(BouncyCastleProvider())
    } else if (providers[index] !is BouncyCastleProvider) {
      // A provider name can be registered only once, so the platform's provider is removed first.
      // Index 2 in the array becomes position 3, which keeps the same slot.
      Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
      // Positions count from 1.
      Security.insertProviderAt(BouncyCastleProvider(), index + 1)
    }
    configured = true
  }
}
