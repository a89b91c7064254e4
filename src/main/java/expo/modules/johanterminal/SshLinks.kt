package expo.modules.johanterminal

import java.security.PublicKey
import net.schmizz.sshj.SSHClient

class SshLinkFailure(val code: String, val jump: Boolean, val hostKey: String?) : Exception(code)

class SshLink(val ssh: SSHClient, private val jumpClient: SSHClient?) {
  val connected: Boolean get() = TODO()
  fun close(): Unit = TODO()
}

object SshLinks {
  fun fingerprint(key: PublicKey): String = TODO()
  fun open(data: Map<String, Any?>, timeoutMs: Int, keepAliveSeconds: Int): SshLink = TODO()
}
