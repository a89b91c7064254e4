/*
 * Opens an authenticated SSH connection to a target, optionally tunnelled through a jump host, and
 * turns every failure into an SshLinkFailure tied to the hop that failed. Each hop is parsed from
 * a map into a Hop. A Hop owns its own client and a host key verifier that pins one fingerprint.
 * open connects and authenticates the jump first, tunnels the target through it, and closes both
 * on any error. On success, SshLink owns both clients and closes them together.
 */
package expo.modules.johanterminal

import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.TimeoutException
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.transport.verification.HostKeyVerifier

/**
 * Why [SshLinks.open] failed: invalid_arguments, host_key_mismatch (with the fingerprint seen in
 * [hostKey]), timeout or ssh_failed; [jump] tells that the jump host's hop failed.
 */
class SshLinkFailure(val code: String, val jump: Boolean, val hostKey: String?) : Exception(code)

/** An authenticated connection to the target, reached directly or through [jumpClient]. */
class SshLink(val ssh: SSHClient, private val jumpClient: SSHClient?) {
  /** Both hops are still connected and authenticated. */
  val connected: Boolean
    get() = ssh.isConnected && ssh.isAuthenticated &&
      (jumpClient == null || jumpClient.isConnected && jumpClient.isAuthenticated)

  /** Closes the target, then the jump host. */
  fun close() {
    // The target closes first because it runs over a connection of the jump client. runCatching
    // keeps one failing close from skipping the other.
    runCatching { ssh.close() }
    runCatching { jumpClient?.close() }
  }
}

object SshLinks {
  /** OpenSSH's form: "SHA256:" and the unpadded base64 of the SHA-256 of the key's wire encoding. */
  fun fingerprint(key: PublicKey): String {
    val wire = Buffer.PlainBuffer().putPublicKey(key).compactData
    val digest = MessageDigest.getInstance("SHA-256").digest(wire)
    return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
  }

  /** One hop's data and client; the verifier accepts only the expected fingerprint and records the one seen. */
  private class Hop(data: Map<*, *>, val jump: Boolean, timeoutMs: Int, keepAliveSeconds: Int) {
    val host = data["host"] as? String ?: throw SshLinkFailure("invalid_arguments", jump, null)
    /**
     * The port defaults to 22; any Number is accepted and truncated by toInt.
     */
    val port = (data["port"] as? Number)?.toInt() ?: 22
    val username = data["username"] as? String ?: throw SshLinkFailure("invalid_arguments", jump, null)
    val secret = data["secret"] as? String ?: throw SshLinkFailure("invalid_arguments", jump, null)
    /**
     * Any authType other than "password" means secret holds private key text.
     */
    val password = data["authType"] == "password"
    private val expected = data["fingerprint"] as? String
    val client = SSHClient()
    /**
     * Written by the verifier during key exchange and read by open after a failure.
     */
    @Volatile var seen: String? = null
    @Volatile var rejected = false

    init {
      client.connectTimeout = timeoutMs
      client.timeout = timeoutMs
      client.connection.keepAlive.keepAliveInterval = keepAliveSeconds
      client.addHostKeyVerifier(object : HostKeyVerifier {
        override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
          val actual = fingerprint(key).also { seen = it }
          // A missing expected fingerprint is a mismatch, which reports the one seen.
          val accepted = expected != null && MessageDigest.isEqual(
            expected.toByteArray(Charsets.UTF_8),
            actual.toByteArray(Charsets.UTF_8)
          )
          rejected = !accepted
          return accepted
        }

        // No stored algorithms are suggested for this host.
        override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> = mutableListOf()
      })
    }

    fun authenticate() {
      if (password) client.authPassword(username, secret)
      else client.authPublickey(username, client.loadKeys(secret, null, null))
    }
  }

  /**
   * Connects and authenticates as DaemonSsh.run does, through data["jump"] when given, with
   * connect and read timeouts of [timeoutMs] and a keep-alive every [keepAliveSeconds]. Throws
   * [SshLinkFailure] and leaves nothing open when it fails.
   */
  fun open(data: Map<String, Any?>, timeoutMs: Int, keepAliveSeconds: Int): SshLink {
    JohanSshSecurity.configure()
    val jumpData = data["jump"]
    // A jump value that is not a map is reported as a failure of the jump hop.
    if (jumpData != null && jumpData !is Map<*, *>) throw SshLinkFailure("invalid_arguments", true, null)
    // Both hops are read before anything connects, so bad data opens nothing.
    val jump = (jumpData as Map<*, *>?)?.let { Hop(it, true, timeoutMs, keepAliveSeconds) }
    val target = try {
      Hop(data, false, timeoutMs, keepAliveSeconds)
    } catch (e: SshLinkFailure) {
      // If the target data is bad, the jump client that was already built is still closed before
      // rethrowing.
      jump?.client?.close()
      throw e
    }
    // Tracks which hop to blame in a failure report. It switches to the target right after the
    // jump authenticates, so a failure while opening the tunnel counts as the target's.
    var current = jump ?: target
    try {
      if (jump != null) {
        jump.client.connect(jump.host, jump.port)
        jump.authenticate()
        current = target
        target.client.connectVia(jump.client.newDirectConnection(target.host, target.port))
      } else {
        target.client.connect(target.host, target.port)
      }
      target.authenticate()
      return SshLink(target.client, jump?.client)
    } catch (e: Exception) {
      runCatching { target.client.close() }
      runCatching { jump?.client?.close() }
      // A rejected host key outranks every other cause, and the jump is checked before the target.
      val mismatch = listOfNotNull(jump, target).firstOrNull { it.rejected }
      throw when {
        mismatch != null -> SshLinkFailure("host_key_mismatch", mismatch.jump, mismatch.seen)
        // Walks the whole cause chain, so a timeout wrapped inside another exception still reports
        // as timeout.
        generateSequence<Throwable>(e) { it.cause }.any { it is SocketTimeoutException || it is TimeoutException } ->
          SshLinkFailure("timeout", current.jump, null)
        else -> SshLinkFailure("ssh_failed", current.jump, null)
      }
    }
  }
}
