/*
 * Runs the daemon install action over SSH against a test SSH server and a release server, both
 * started fresh for each test and closed afterwards along with the temporary state folder. run
 * sends the install or verify action with an enrollment ID and release metadata, and by default it
 * passes the release server's real installer hash and origin. The tests check the returned
 * enrollment proof, that an enrollment can be installed only once, and that a wrong hash or a
 * malformed origin is refused.
 */
package expo.modules.johanterminal

import java.nio.file.Files
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.release.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class DaemonInstallTest {
  /**
   * 64 hex characters, the length of a SHA-256 digest written in hex.
   */
  private val version = "ab".repeat(32)
  private val state = Files.createTempDirectory("state").toFile()
  private lateinit var release: ReleaseServer
  private lateinit var sshd: TestSshd

  @Before fun start() {
    release = ReleaseServer(version, state)
    // SSL_CERT_FILE, read by OpenSSL-based clients, points the SSH session's environment at the
    // release server's certificate so HTTPS downloads run by the install can verify it.
    sshd = TestSshd.start(listOf("SSL_CERT_FILE=${release.certificateFile}"))
  }

  @After fun stop() {
    sshd.close()
    release.close()
    state.deleteRecursively()
  }

  private fun run(action: String, id: String, sha: String = release.installerSha256, origin: String = release.origin) =
    js("daemonSsh", "i", action, sshd.login(
      "origin" to origin, "enrollmentId" to id,
      "release" to mapOf("version" to version, "installerSha256" to sha, "daemonSha256" to "cd".repeat(32)),
    ))!!

  private fun assertProof(id: String, result: Map<*, *>) {
    // A proof needs the installed state, the same enrollment ID and a 22-character verification
    // code.
    assertEquals(listOf("installed", id, 22), listOf(result["state"], result["enrollmentId"], (result["verificationCode"] as String).length))
    // Throws, failing the test, when claimId is not a UUID.
    UUID.fromString(result["claimId"] as String)
    assertEquals(false, (result["serverId"] as String).isEmpty())
  }

  @Test fun installReturnsTheEnrollmentProof() {
    val id = UUID.randomUUID().toString()
    assertProof(id, run("install", id))
  }

  @Test fun verifyInstallsNothingAndASecondInstallIsRefused() {
    val id = UUID.randomUUID().toString()
    assertProof(id, run("verify", id))
    // Install still succeeds after verify, showing verify left nothing registered.
    assertProof(id, run("install", id))
    assertEquals(mapOf("code" to "registration_exists"), run("install", id))
  }

  @Test fun wrongInstallerHashOrOriginIsRefused() {
    val id = UUID.randomUUID().toString()
    assertEquals(mapOf("code" to "release_unavailable"), run("install", id, sha = "0".repeat(64)))
    // Replacing https with http, or adding a path below the origin, makes the origin invalid.
    assertEquals(mapOf("code" to "invalid_arguments"), run("install", id, origin = release.origin.replace("https", "http")))
    assertEquals(mapOf("code" to "invalid_arguments"), run("install", id, origin = release.origin + "/x"))
  }
}
