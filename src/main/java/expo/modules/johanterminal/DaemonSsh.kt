/*
 * Runs one SSH operation per request id against a host whose key is checked by fingerprint,
 * optionally tunnelled through a jump host, and returns a map holding either a state or an error
 * code. The run method registers its clients in active and jumps so cancel can close them from
 * another thread, and a task on timers closes them when the time limit passes. Closing makes the
 * blocked SSH call throw, and the catch block turns what was seen so far into a code. inspect only
 * captures the host fingerprint, check stops after authentication, exec hands off to
 * DaemonSshExec, and install and verify stream a hash-checked Python installer plus enrollment
 * JSON over stdin and parse its reply.
 */
package expo.modules.johanterminal

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import org.json.JSONObject

object DaemonSsh {
    /**
     * Runs once, when the object is first used, so it happens before run creates any SSHClient.
     */
    init {
        JohanSshSecurity.configure()
    }

    /**
     * Maps a request id to the client of the run in progress; putIfAbsent on it allows one run per
     * id at a time.
     */
    private val active = ConcurrentHashMap<String, SSHClient>()
    /**
     * Holds the jump-host client of a run under the same id, so cancel can close both legs of a
     * tunnel.
     */
    private val jumps = ConcurrentHashMap<String, SSHClient>()
    /**
     * A single thread runs every timeout task, so timeouts from concurrent runs fire one after
     * another.
     */
    private val timers: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Reads until EOF or until limit bytes are collected, whichever comes first; with limit 8193,
     * eight full 1024-byte reads give 8192 bytes and the ninth asks for just 1, so a result of
     * 8193 bytes shows the output was longer than 8192.
     */
    private fun bounded(stream: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (output.size() < limit) {
            val read = stream.read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Closing the clients from another thread makes the pending connect, auth or exec in run
     * throw, so that run ends through its catch block; an unknown id does nothing.
     */
    fun cancel(id: String) {
        runCatching { active.remove(id)?.close() }
        runCatching { jumps.remove(id)?.close() }
    }

    internal fun fingerprint(key: PublicKey) = SshLinks.fingerprint(key)

    /**
     * Validation failures are answered through refuse so exec callers also learn the command was
     * not dispatched; the return inside try still runs the finally block.
     */
    fun run(id: String, action: String, data: Map<String, Any?>): Map<String, Any?> {
        if (action !in listOf("inspect", "check", "install", "verify", "exec")) {
            return mapOf("code" to "invalid_arguments")
        }
        val exec = if (action == "exec") DaemonSshExec.valid(data["command"]) ?: return refuse(action, "invalid_arguments") else null
        val progress = exec?.let { DaemonSshExec.Progress() }
        val client = SSHClient()
        // A second run under a busy id closes its own unused client and leaves the running one
        // untouched.
        if (active.putIfAbsent(id, client) != null) {
            client.close()
            return refuse(action, "busy")
        }
        var observed: String? = null
        var jumpClient: SSHClient? = null
        var jumpMismatch = false
        val timedOut = AtomicBoolean(false)
        // jumpClient is a captured var, so the task closes whatever jump client has been assigned
        // by the time it fires. Non-exec actions get 100 seconds in total.
        val timeout = timers.schedule(Runnable {
            timedOut.set(true)
            runCatching {
                client.close()
                jumpClient?.close()
            }
        }, if (exec == null) 100 else DaemonSshExec.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        try {
            client.connectTimeout = 15_000
            // Exec gets no socket read timeout, so a long-running command is bounded only by the
            // scheduled task.
            client.timeout = if (exec == null) 15_000 else 0
            val host = data["host"] as? String ?: return refuse(action, "invalid_arguments")
            val port = (data["port"] as? Number)?.toInt() ?: 22
            val fingerprint = data["fingerprint"] as? String
            client.addHostKeyVerifier(object : HostKeyVerifier {
                // Records the presented key before deciding, so the catch block can report or
                // compare it. inspect always rejects, so its connect always throws and the
                // fingerprint comes back from the catch block.
                override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                    val actual = DaemonSsh.fingerprint(key)
                    observed = actual
                    if (action == "inspect" || fingerprint == null) return false
                    return MessageDigest.isEqual(
                        fingerprint.toByteArray(Charsets.UTF_8),
                        actual.toByteArray(Charsets.UTF_8)
                    )
                }

                // Reports no stored algorithms for the host, so no stored preference is applied.
                override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> =
                    mutableListOf()
            })
            val jump = data["jump"] as? Map<String, Any?>
            if (jump != null) {
                jumpClient = SSHClient().also { jumps[id] = it }
                jumpClient.connectTimeout = 15_000
                jumpClient.timeout = if (exec == null) 15_000 else 0
                jumpClient.addHostKeyVerifier(object : HostKeyVerifier {
                    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                        val expected = jump["fingerprint"] as? String
                        val accepted = expected != null && MessageDigest.isEqual(
                            expected.toByteArray(Charsets.UTF_8),
                            DaemonSsh.fingerprint(key).toByteArray(Charsets.UTF_8)
                        )
                        // Flagged separately because the outer verifier's observed value cannot
                        // tell a jump-host key failure apart.
                        if (!accepted) jumpMismatch = true
                        return accepted
                    }

                    override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> =
                        mutableListOf()
                })
                // Missing or mistyped jump fields throw a cast exception here, which ends in the
                // catch block.
                jumpClient.connect(jump["host"] as String, (jump["port"] as Number).toInt())
                if (jump["authType"] == "password") {
                    jumpClient.authPassword(jump["username"] as String, jump["secret"] as String)
                } else {
                    jumpClient.authPublickey(jump["username"] as String, jumpClient.loadKeys(jump["secret"] as String, null, null))
                }
                // The target connection runs through a forwarded channel on the jump host, and the
                // target's own verifier still checks its key.
                client.connectVia(jumpClient.newDirectConnection(host, port))
            } else {
                client.connect(host, port)
            }
            val username = data["username"] as? String ?: return refuse(action, "invalid_arguments")
            val secret = data["secret"] as? String ?: return refuse(action, "invalid_arguments")
            if (data["authType"] == "password") {
                client.authPassword(username, secret)
            } else {
                client.authPublickey(username, client.loadKeys(secret, null, null))
            }
            // Reaching this line means connection and authentication both succeeded.
            if (action == "check") return mapOf("state" to "ssh_verified")
            if (exec != null) {
                val result = DaemonSshExec.run(client, exec, progress!!)
                // A timeout can close the session partway through, so any result gathered then is
                // replaced by an uncertain outcome.
                return if (timedOut.get()) progress.uncertain("timeout") else result
            }

            val release = data["release"] as? Map<String, Any?> ?: return mapOf("code" to "invalid_arguments")
            val manifest = JSONObject(release)
            val origin = data["origin"] as? String ?: return mapOf("code" to "invalid_arguments")
            val parsed = URI(origin)
            if (parsed.scheme != "https" || parsed.host == null || parsed.userInfo != null || parsed.rawPath !in listOf("", "/") || parsed.rawQuery != null || parsed.rawFragment != null) {
                return mapOf("code" to "invalid_arguments")
            }
            val version = manifest.getString("version")
            val installerSha256 = manifest.getString("installerSha256")
            val daemonSha256 = manifest.getString("daemonSha256")
            // All three must be exactly 64 lowercase hex characters; getString throws into the
            // catch block when a key is missing.
            if (listOf(version, installerSha256, daemonSha256).any { !Regex("[a-f0-9]{64}").matches(it) }) return mapOf("code" to "invalid_arguments")
            val enrollmentId = data["enrollmentId"] as? String ?: return mapOf("code" to "invalid_arguments")
            if (!Regex("[a-f0-9-]{36}").matches(enrollmentId)) return mapOf("code" to "invalid_arguments")
            val sudoPassword = data["sudoPassword"] as? String
            // root runs directly; with a sudo password, sudo -S reads it from the first stdin
            // line, -p '' keeps its prompt off the output and -k ignores cached credentials;
            // without one, -n makes sudo fail instead of waiting for a password.
            val prefix = if (username == "root") "" else if (sudoPassword != null) "sudo -k -S -p '' -- " else "sudo -n -- "
            // The script reads one JSON line, downloads the installer without following redirects,
            // caps it at 300000 bytes, and executes it only if its SHA-256 matches. Each ' in the
            // script becomes '"'"' so the whole script stays one single-quoted shell argument.
            val command = prefix +
                "/usr/bin/python3 -c '" +
                """import sys,json,hashlib,urllib.request
class NoRedirect(urllib.request.HTTPRedirectHandler):
 def redirect_request(self,*args,**kwargs): return None
p=json.loads(sys.stdin.readline())
with urllib.request.build_opener(NoRedirect()).open(p['url'],timeout=20) as r:
 s=r.read(300000)
if hashlib.sha256(s).hexdigest()!=p['sha']: raise RuntimeError('release_unavailable')
exec(compile(s,'<verified installer>','exec'),{'__name__':'__main__'})""".replace("'", "'\"'\"'") + "'"
            client.startSession().use { session ->
                session.exec(command).use { execCommand ->
                    execCommand.outputStream.use { stream ->
                        if (username != "root" && sudoPassword != null) stream.write((sudoPassword + "\n").toByteArray(Charsets.UTF_8))
                        stream.write((JSONObject()
                            .put("url", origin.trimEnd('/') + "/api/daemon/releases/$version/install.py")
                            .put("sha", installerSha256)
                            .toString() + "\n").toByteArray(Charsets.UTF_8))
                        // This object follows the URL line and has no trailing newline; closing
                        // the stream on leaving use gives the remote side EOF. ownerKey is sent
                        // only when it has the ssh-ed25519 form with 68 base64 characters.
                        stream.write(JSONObject()
                            .put("verifyOnly", action == "verify")
                            .put("enrollment", JSONObject()
                                .put("origin", origin.trimEnd('/'))
                                .put("version", version)
                                .put("enrollmentId", enrollmentId)
                                .put("daemonSha256", daemonSha256)
                                .put(
                                    "requestedEnrollmentId",
                                    data["requestedEnrollmentId"] ?: enrollmentId
                                )
                                .put("code", data["code"] ?: JSONObject.NULL))
                            .apply { (data["ownerKey"] as? String)?.takeIf { it.matches(Regex("ssh-ed25519 [A-Za-z0-9+/]{68}")) }?.let { put("ownerKey", it) } }
                            .toString().toByteArray(Charsets.UTF_8))
                        stream.flush()
                    }
                    // Both streams are read to EOF within their caps before join, so the remote
                    // side is drained before the exit status is awaited.
                    val stdout = bounded(execCommand.inputStream, 8193)
                    val stderr = String(bounded(execCommand.errorStream, 2049), Charsets.UTF_8)
                    execCommand.join(90, TimeUnit.SECONDS)
                    if (stdout.size > 8192) return mapOf("code" to "invalid_response")
                    if (execCommand.exitStatus == 0) {
                        // Only the last line of the trimmed stdout is parsed, so earlier log lines
                        // are ignored; malformed JSON or missing keys throw into the catch block.
                        val enrollment = JSONObject(String(stdout, Charsets.UTF_8).trim().lines().last()).getJSONObject("enrollmentProof")
                        val claim = enrollment.getString("claimId")
                        val code = enrollment.getString("verificationCode")
                        return if (Regex("[a-f0-9-]{36}").matches(claim) && Regex("[A-Za-z0-9_-]{22}").matches(code)) {
                            mapOf(
                                "state" to "installed",
                                "claimId" to claim,
                                "verificationCode" to code,
                                "enrollmentId" to enrollment.optString("enrollmentId", enrollmentId),
                                "serverId" to enrollment.optString("serverId", "")
                            )
                        } else mapOf("code" to "invalid_response")
                    }
                    // Checked in this order, so stderr that mentions both registration_exists and
                    // sudo yields registration_exists.
                    return mapOf("code" to when {
                        "registration_exists" in stderr -> "registration_exists"
                        "release_unavailable" in stderr -> "release_unavailable"
                        username != "root" && ("sudo" in stderr || "password" in stderr) -> "privilege_required"
                        else -> "install_failed"
                    })
                }
            }
        } catch (e: Exception) {
            // Once the exec command has been dispatched, its effect on the host is unknown, so no
            // plain refusal is given.
            if (progress != null && progress.dispatched) return progress.uncertain(if (timedOut.get()) "timeout" else "connection_lost")
            if (jumpMismatch) return refuse(action, "host_key_mismatch")
            if (action == "inspect" && observed != null) return mapOf("fingerprint" to observed!!)
            // Also covers a check or install with no fingerprint supplied, where the verifier
            // rejected any key and observed is set.
            if (observed != null && observed != data["fingerprint"]) return refuse(action, "host_key_mismatch")
            if (timedOut.get()) return refuse(action, "timeout")
            return refuse(action, "ssh_failed")
        } finally {
            timeout.cancel(false)
            // The two-argument remove only drops this run's own entry, leaving any newer run under
            // the same id registered.
            active.remove(id, client)
            jumpClient?.let { jumps.remove(id, it) }
            runCatching {
                client.close()
                jumpClient?.close()
            }
        }
    }

    /**
     * The dispatched flag is added only for exec, telling the caller the command never reached the
     * host.
     */
    private fun refuse(action: String, code: String): Map<String, Any> =
        if (action == "exec") mapOf("code" to code, "dispatched" to false) else mapOf("code" to code)
}
