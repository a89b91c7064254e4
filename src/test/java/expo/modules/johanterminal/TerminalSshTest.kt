/*
 * Runs the terminal module's SSH calls against a fresh test SSH server started and closed around
 * each test. Daemon calls connect, act and disconnect in one request and return maps with either a
 * result or a code. The ssh calls keep a named connection open, on which exec, channels and SFTP
 * run. Channel output and close events are read back by channel name from the host's recorded
 * events. The last test calls SshLinks directly to check the fingerprint format and which hop a
 * failure is blamed on.
 */
package expo.modules.johanterminal

import expo.modules.ExpoHost
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.concurrent.thread
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.session.helpers.AbstractConnectionService
import org.apache.sshd.server.channel.ChannelSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalSshTest {
  private lateinit var sshd: TestSshd

  @Before fun start() { sshd = TestSshd.start() }

  @After fun stop() = sshd.close()

  private fun daemon(action: String, vararg extra: Pair<String, Any?>) = js("daemonSsh", "d", action, sshd.login(*extra))!!

  private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

  /**
   * Keeps only events of this name whose body carries the given channel name.
   */
  private fun events(name: String, channel: String) =
    ExpoHost.events.filter { it.name == name && it.body!!["channel"] == channel }.map { it.body!! }

  private fun output(channel: String) = events("onSshData", channel).joinToString("") { it["data"] as String }

  @Test fun daemonInspectAndCheck() {
    assertEquals(mapOf("fingerprint" to sshd.fingerprint), daemon("inspect"))
    // Passing no fingerprint override means the login matches the server's real host key.
    assertEquals(mapOf("state" to "ssh_verified"), daemon("check"))
    assertEquals("host_key_mismatch", daemon("check", "fingerprint" to "SHA256:x")["code"])
    assertEquals("ssh_failed", daemon("check", "secret" to "no")["code"])
    assertEquals("invalid_arguments", daemon("reboot")["code"])
    // A null host makes the arguments invalid before any connection is tried.
    assertEquals("invalid_arguments", daemon("check", "host" to null)["code"])
  }

  @Test fun daemonExecDirectThroughJumpBusyAndCancelled() {
    assertEquals(mapOf("exitCode" to 3, "output" to "out\nerr\n", "truncated" to false),
      daemon("exec", "command" to "echo out; sleep 0.2; echo err >&2; exit 3"))
    assertEquals("hop\n", daemon("exec", "command" to "echo hop", "jump" to sshd.login())["output"])
    val started = sshd.dir.resolve("started")
    var slow: Map<*, *>? = null
    val run = thread { slow = daemon("exec", "command" to "touch '$started'; exec sleep 30") }
    // The marker file proves the slow command is running before the busy check, so that check
    // cannot race the start.
    assertTrue(waitUntil { Files.exists(started) })
    // While a daemon call runs, a second one is refused and reports that nothing was sent.
    assertEquals(mapOf("code" to "busy", "dispatched" to false), daemon("exec", "command" to "true"))
    js("cancelDaemonSsh", "d")
    run.join(10_000)
    // Cancelling mid-command returns a result marked uncertain, since the command's outcome is
    // unknown.
    assertEquals("connection_lost", slow!!["uncertain"])
  }

  @Test fun directConnectAndExec() {
    // Key authentication to the target through a password-authenticated jump host.
    val keyed = sshd.login("username" to "keyed", "authType" to "key", "secret" to sshd.key, "jump" to sshd.login())
    assertEquals(mapOf("state" to "connected"), js("sshConnect", "c", keyed))
    assertEquals(mapOf("exitCode" to 2, "output" to "hi\n", "truncated" to false), js("sshExec", "c", "echo hi; exit 2", 5000, 100))
    assertEquals("invalid_arguments", js("sshExec", "c", " ", 5000, 100)!!["code"])
    // 8001 characters is over the limit, like a blank command.
    assertEquals("invalid_arguments", js("sshExec", "c", "x".repeat(8001), 5000, 100)!!["code"])
    assertEquals("not_connected", js("sshExec", "x", "true", 5000, 100)!!["code"])
    // With a 500 ms timeout, a five-second sleep ends in a timeout code.
    assertEquals(mapOf("code" to "timeout"), js("sshExec", "c", "sleep 5", 500, 100))
    // The mismatch is on the target, not the jump, and the result carries the server's real key so
    // it can be shown.
    assertEquals(mapOf("code" to "host_key_mismatch", "jump" to false, "hostKey" to sshd.fingerprint),
      js("sshConnect", "m", sshd.login("fingerprint" to "SHA256:x")))
  }

  @Test fun channelsStreamResizeAndClose() {
    js("sshConnect", "c", sshd.login())
    assertEquals(mapOf("state" to "open"), js("sshOpen", "c", "sh", null, false, 80, 24))
    assertEquals(true, ExpoHost.call("JohanTerminal", "sshWrite", "sh", b64("echo T=\$TERM C=\$COLUMNS\n")))
    // The remote side sees TERM set to xterm-256color and a width of 80 columns.
    assertTrue(waitUntil { "T=xterm-256color C=80" in output("sh") })
    ExpoHost.call("JohanTerminal", "sshResize", "sh", 120, 40)
    assertTrue(waitUntil {
      // The resize is checked on the server side, by waiting until a channel's environment holds
      // COLUMNS 120.
      sshd.server.activeSessions.flatMap { it.getService(AbstractConnectionService::class.java).channels }
        .any { (it as ChannelSession).environment.env["COLUMNS"] == "120" }
    })
    js("sshOpen", "c", "cat", "cat", true, 80, 24)
    // "%%" is not Base64, so the write is refused with false.
    assertEquals(false, ExpoHost.call("JohanTerminal", "sshWrite", "cat", "%%"))
    ExpoHost.call("JohanTerminal", "sshWrite", "cat", b64("ping\n"))
    assertTrue(waitUntil { output("cat") == "ping\n" })
    js("sshOpen", "c", "ex", "exit 3", true, 80, 24)
    assertTrue(waitUntil { events("onSshClose", "ex") == listOf(mapOf("channel" to "ex", "reason" to "exited", "exitCode" to 3)) })
    js("sshOpen", "c", "od", "head -c 3 | od -An -tx1", true, 80, 24)
    ExpoHost.call("JohanTerminal", "sshWrite", "od", Base64.getEncoder().encodeToString(byteArrayOf(-1, 0, -61)))
    // The bytes 0xff, 0x00 and 0xc3 come back unchanged, so writes carry binary data, not text.
    assertTrue(waitUntil { output("od").trim() == "ff 00 c3" })
    js("sshCloseChannel", "cat")
    js("sshDisconnect", "c")
    // After disconnect the channels on that connection no longer accept writes.
    assertEquals(false, ExpoHost.call("JohanTerminal", "sshWrite", "sh", b64("x")))
    // The pause gives any late close events time to be recorded before the count.
    Thread.sleep(300)
    assertEquals(2, ExpoHost.events.count { it.name == "onSshClose" })
  }

  @Test fun sftpOps() {
    val dir = sshd.dir
    Files.createDirectory(dir.resolve("sub"))
    Files.write(dir.resolve("f.txt"), "abc".toByteArray())
    Files.createSymbolicLink(dir.resolve("ln"), Paths.get("sub"))
    js("sshConnect", "s", sshd.login())
    fun sftp(op: String, vararg args: Pair<String, Any?>) = js("sshSftp", "s", op, mapOf(*args))!!
    val entries = sftp("list", "path" to "/")["entries"] as List<*>
    assertEquals(listOf("sub/dir/null", "f.txt/file/null", "ln/link/dir"), entries.map { (it as Map<*, *>).run { "${get("name")}/${get("type")}/${get("target")}" } })
    assertEquals(listOf("file", 3.0), sftp("stat", "path" to "/f.txt").run { listOf(get("type"), get("size")) })
    assertEquals(5, sftp("write", "path" to "/w", "data" to b64("hello"))["written"])
    assertEquals(1, sftp("write", "path" to "/w", "data" to b64("!"), "offset" to 5)["written"])
    // Reading 9 bytes from offset 3 of "hello!" returns the 3 bytes "lo!" and flags eof because
    // fewer bytes were left.
    assertEquals(mapOf("ok" to true, "data" to b64("lo!"), "eof" to true), sftp("read", "path" to "/w", "offset" to 3, "length" to 9))
    assertEquals(true, sftp("mkdir", "path" to "/m")["ok"])
    assertEquals(true, sftp("rename", "from" to "/m", "to" to "/n")["ok"])
    assertTrue(Files.isDirectory(dir.resolve("n")))
    assertEquals(true, sftp("rmdir", "path" to "/n")["ok"])
    assertEquals(true, sftp("unlink", "path" to "/w")["ok"])
    assertEquals(listOf("f.txt", "ln", "sub"), Files.list(dir).map { it.fileName.toString() }.sorted().toList())
    // With no path given, realpath resolves to the root, which maps to sshd.dir.
    assertEquals("/", sftp("realpath")["path"])
    assertEquals("not_found", sftp("stat", "path" to "/missing")["code"])
  }

  @Test fun fingerprintFormAndLinkFailures() {
    val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().public
    assertEquals(KeyUtils.getFingerPrint(key), SshLinks.fingerprint(key))
    // SHA256: followed by 43 characters, the unpadded Base64 form of a 32-byte digest.
    assertTrue(Regex("SHA256:[A-Za-z0-9+/]{43}").matches(SshLinks.fingerprint(key)))
    // Yields null when the link opens and is closed, or the failure's code, jump flag and host
    // key.
    fun failure(data: Map<String, Any?>, timeoutMs: Int = 5000) =
      try { SshLinks.open(data, timeoutMs, 0).close(); null } catch (e: SshLinkFailure) { listOf(e.code, e.jump, e.hostKey) }
    assertEquals(listOf("invalid_arguments", true, null), failure(sshd.login("jump" to sshd.login("username" to null))))
    // A jump without a fingerprint fails as a mismatch blamed on the jump and reports its key.
    assertEquals(listOf("host_key_mismatch", true, sshd.fingerprint), failure(sshd.login("jump" to sshd.login("fingerprint" to null))))
    // A bad secret on the target is blamed on the target, not on the jump.
    assertEquals(listOf("ssh_failed", false, null), failure(sshd.login("secret" to "no", "jump" to sshd.login())))
    // A listening socket that never speaks SSH accepts the connection but never answers, so the
    // 300 ms timeout expires.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
      assertEquals(listOf("timeout", false, null), failure(sshd.login("port" to it.localPort), 300))
    }
  }
}
