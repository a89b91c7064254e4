package expo.modules.johanterminal

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import net.schmizz.sshj.SSHClient

/**
 * Runs a single command as a separate SSH exec on an already connected [SSHClient] and returns its exit code and
 * captured output. The captured output is kept as a bounded tail, so only the newest output survives.
 */
object DaemonSshExec {

  const val TIMEOUT_SECONDS = 60L

  /** A command is a non-blank string within this cap. */
  const val MAX_COMMAND = 2000

  /** At most this many bytes (the last ones, never the head) are decoded into the output. */
  private const val MAX_BYTES = 256_000

  /** The captured-output character cap. */
  private const val MAX_CHARS = 64_000

  /**
   * Bounded tail buffer: appends as bytes arrive and keeps only the newest [MAX_BYTES] once it overshoots, so memory
   * stays bounded no matter how much the command writes. [dropped] records whether any older head was trimmed.
   */
  class Tail {
    private var bytes = ByteArrayOutputStream()
    var dropped = false
      private set

    @Synchronized
    fun write(chunk: ByteArray, len: Int) {
      bytes.write(chunk, 0, len)
      // Only trim once the buffer has overshot 2x the window, then keep the last MAX_BYTES in one copy.
      if (bytes.size() > MAX_BYTES * 2) {
        // For example, at 512,001 bytes the buffer is cut to its last 256,000, so a full copy
        // happens at most once per about 256,000 new bytes.
        val b = bytes.toByteArray()
        val kept = b.copyOfRange(b.size - MAX_BYTES, b.size)
        bytes = ByteArrayOutputStream().apply { write(kept) }
        dropped = true
      }
    }

    /** The captured tail as a String of at most [MAX_CHARS] characters (the last ones, cut after decoding), plus
     *  whether anything was trimmed (`truncated`). */
    @Synchronized
    fun text(): Pair<String, Boolean> {
      var b = bytes.toByteArray()
      // Between trims the buffer can hold up to twice MAX_BYTES, so the byte window is applied
      // again here.
      val byteTrimmed = b.size > MAX_BYTES
      if (byteTrimmed) b = b.copyOfRange(b.size - MAX_BYTES, b.size) // the newest bytes
      // A byte cut can land inside a multi-byte UTF-8 character; decoding then yields a
      // replacement character instead of failing.
      val s = String(b, Charsets.UTF_8)
      val charTrimmed = s.length > MAX_CHARS
      return (if (charTrimmed) s.takeLast(MAX_CHARS) else s) to (dropped || byteTrimmed || charTrimmed)
    }
  }

  /**
   * Per-exec progress: [dispatched] is set right before `session.exec()` and may be read from another thread;
   * [tail] holds the captured output so an uncertain result can still carry it.
   */
  class Progress {
    /**
     * Volatile so a thread other than the one running exec sees the flag; true only means exec was
     * attempted.
     */
    @Volatile var dispatched = false
    val tail = Tail()
    /** An uncertain result with the given code, carrying the bounded captured output. */
    fun uncertain(code: String): Map<String, Any?> {
      val (out, trunc) = tail.text()
      return mapOf("uncertain" to code, "output" to out, "truncated" to trunc)
    }
  }

  /**
   * A command is valid iff it is a non-blank String within [MAX_COMMAND]. Otherwise null.
   */
  fun valid(command: Any?): String? {
    val c = command as? String
    return if (c.isNullOrBlank() || c.length > MAX_COMMAND) null else c
  }

  /**
   * Executes [command] in a new SSH session and waits (bounded) for its exit and captured output.
   */
  fun run(ssh: SSHClient, command: String, progress: Progress): Map<String, Any?> {
    ssh.startSession().use { session ->
      // Mark the dispatch attempt immediately before the exec request is sent.
      progress.dispatched = true
      session.exec(command).use { cmd ->
        // Close the command's stdin; best-effort.
        try { cmd.outputStream.close() } catch (_: Throwable) {}
        // Pump stderr concurrently on a daemon thread so neither stream blocks the other; both go into the same tail.
        val tail = progress.tail
        // runCatching confines a stderr read failure to this thread; as a daemon thread it cannot
        // keep the process alive.
        val err = Thread { runCatching { pump(cmd.errorStream, tail) } }.apply { isDaemon = true; start() }
        pump(cmd.inputStream, tail) // drain stdout on this thread until EOF
        // Stderr output written after this 5-second wait may be missing from the result.
        err.join(5000) // bounded wait for the stderr pump
        cmd.join(5, TimeUnit.SECONDS) // bounded wait for the exit status
        // Neither an exit status nor an exit signal means the connection was lost, so the outcome is uncertain.
        if (cmd.exitStatus == null && cmd.exitSignal == null) return progress.uncertain("connection_lost")
        val (out, trunc) = tail.text()
        // exitCode is null when the command ended by a signal only.
        return mapOf("exitCode" to cmd.exitStatus, "output" to out, "truncated" to trunc)
      }
    }
  }

  private fun pump(input: InputStream, tail: Tail) {
    val buf = ByteArray(8192)
    while (true) {
      val n = input.read(buf)
      if (n < 0) break
      tail.write(buf, n)
    }
  }

}
