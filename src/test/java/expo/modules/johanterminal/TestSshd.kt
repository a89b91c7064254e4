package expo.modules.johanterminal

import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Base64
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.KeySetPublickeyAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.robolectric.Robolectric

/** MINA sshd on 127.0.0.1: root/pw, "keyed" with [key]; commands run by /bin/sh with [env]; SFTP over [dir]. */
class TestSshd(env: List<String> = emptyList()) : AutoCloseable {
  val dir = Files.createTempDirectory("sshd")
  private val userKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  val key = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(userKeys.private.encoded) + "\n-----END PRIVATE KEY-----\n"
  val server = SshServer.setUpDefaultServer().apply {
    host = "127.0.0.1"
    keyPairProvider = SimpleGeneratorHostKeyProvider()
    // X25519 fails here: Robolectric's Conscrypt decodes the peer key, the JDK's SunEC holds ours.
    keyExchangeFactories = keyExchangeFactories.filter { it.name.startsWith("ecdh") }
    setPasswordAuthenticator { user, password, _ -> user == "root" && password == "pw" }
    publickeyAuthenticator = KeySetPublickeyAuthenticator("keyed", listOf(userKeys.public))
    shellFactory = ProcessShellFactory("/bin/sh", "/bin/sh")
    commandFactory = CommandFactory { channel, command ->
      ProcessShellFactory(command, listOf("/usr/bin/env") + env + listOf("/bin/sh", "-c", command)).createShell(channel)
    }
    subsystemFactories = listOf(SftpSubsystemFactory())
    fileSystemFactory = VirtualFileSystemFactory(dir)
    forwardingFilter = AcceptAllForwardingFilter.INSTANCE
    start()
  }
  val fingerprint: String = KeyUtils.getFingerPrint(server.keyPairProvider.loadKeys(null).first().public)

  fun login(vararg extra: Pair<String, Any?>) = mapOf(
    "host" to "127.0.0.1", "port" to server.port, "username" to "root",
    "authType" to "password", "secret" to "pw", "fingerprint" to fingerprint,
  ) + extra

  override fun close() {
    ExpoHost.tearDown()
    server.stop(true)
    dir.toFile().deleteRecursively()
  }

  companion object {
    fun start(env: List<String> = emptyList()): TestSshd {
      Robolectric.buildActivity(MainActivity::class.java).setup()
      return TestSshd(env)
    }
  }
}

fun js(function: String, vararg args: Any?) = ExpoHost.call("JohanTerminal", function, *args) as Map<*, *>?

fun waitUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + ms
  while (!done()) {
    if (System.currentTimeMillis() > end) return false
    Thread.sleep(20)
  }
  return true
}
