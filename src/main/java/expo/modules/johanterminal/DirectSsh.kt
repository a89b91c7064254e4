/*
 * Keeps SSH connections keyed by caller id, each with its own interactive channels keyed by
 * channel id and at most one SFTP client created on first use. connect opens a link through
 * SshLinks and registers it. exec runs one command to completion with an output cap and a watchdog
 * timeout. open starts a shell or command whose streams are read by pool threads in pump and sent
 * out through emit as onSshData events, ending with one onSshClose from finish. write and resize
 * go through each channel's single-thread writer, and disconnect closes a link's channels and SFTP
 * client before the link itself.
 */
package expo.modules.johanterminal

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import net.schmizz.sshj.connection.channel.direct.SessionChannel

/**
 * Direct-mode SSH plane backed by SSHJ.
 */
object DirectSsh {
    const val VERSION = 1
    private const val KEEP_ALIVE_SECONDS = 10

    /**
     * Event sink for onSshData and onSshClose; volatile so pump threads see a handler set from
     * another thread, and events are dropped while it is null.
     */
    @Volatile
    var emit: ((String, Map<String, Any?>) -> Unit)? = null

    private val links = ConcurrentHashMap<String, Link>()
    /**
     * Holds channels of every link; each channel is also kept in its own link's map so disconnect
     * can find it.
     */
    private val channels = ConcurrentHashMap<String, Channel>()
    /**
     * Runs the stream pumps, one or two per open channel, and the exec stderr drain; daemon
     * threads do not keep the process alive.
     */
    private val pool = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "johan-direct-ssh").apply { isDaemon = true }
    }
    private val timers = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "johan-direct-ssh-timer").apply { isDaemon = true }
    }

    fun connect(id: String, data: Map<String, Any?>): Map<String, Any?> {
        // Any link already under this id is torn down first, so reconnecting replaces it.
        disconnect(id)
        return try {
            val link = SshLinks.open(data, 20_000, KEEP_ALIVE_SECONDS)
            // A concurrent connect with the same id may register between the disconnect and here;
            // the newer link is then closed and busy is returned.
            val previous = links.putIfAbsent(id, Link(link))
            if (previous != null) {
                link.close()
                mapOf("code" to "busy")
            } else {
                mapOf("state" to "connected")
            }
        } catch (error: SshLinkFailure) {
            mapOf("code" to error.code, "jump" to error.jump, "hostKey" to error.hostKey)
        }
    }

    fun disconnect(id: String) {
        // Removing first means a second concurrent disconnect returns at once.
        val link = links.remove(id) ?: return
        // closeChannel marks each channel closing, so its pump ends without emitting onSshClose.
        for (channelId in link.channels.keys) closeChannel(channelId)
        runCatching { link.sftp?.close() }
        link.ssh.close()
    }

    fun closeAll() {
        for (id in links.keys) disconnect(id)
    }

    private fun linkOf(id: String): Link? {
        val link = links[id] ?: return null
        // A dropped link reads as absent, so callers answer not_connected; it stays in the map
        // until disconnect.
        return link.takeIf { it.ssh.connected }
    }

    /* Reads the stream to its end, keeping at most limit bytes. */
    private fun bounded(input: InputStream, limit: Int): Pair<ByteArray, Boolean> {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var truncated = false
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Once the limit is reached room is zero or negative, yet reading continues to the
            // end; e.g. limit 10, 8 kept, read 5 gives room 2, so 2 bytes are kept and truncated
            // is set.
            val room = limit - out.size()
            if (room > 0) out.write(buffer, 0, minOf(read, room))
            if (read > room) truncated = true
        }
        return Pair(out.toByteArray(), truncated)
    }

    fun exec(id: String, command: String, timeoutSeconds: Int, maxBytes: Int): Map<String, Any?> {
        val link = linkOf(id) ?: return mapOf("code" to "not_connected")
        if (command.isBlank() || command.length > 8_000) return mapOf("code" to "invalid_arguments")
        // Output cap is clamped to between 1 byte and 4 MiB.
        val limit = maxBytes.coerceIn(1, 4_194_304)
        val session = try {
            link.ssh.ssh.startSession()
        } catch (e: Exception) {
            return mapOf("code" to if (link.ssh.connected) "exec_failed" else "connection_lost")
        }
        return try {
            session.use { activeSession ->
                val cmd = activeSession.exec(command)
                cmd.use {
                    // Closing stdin sends end of input to the remote command.
                    runCatching { cmd.outputStream.close() }
                    // Stderr is read on a pool thread alongside stdout, keeping at most one byte,
                    // so its text is discarded; a read failure yields an empty result.
                    val stderr = pool.submit<Pair<ByteArray, Boolean>> {
                        runCatching { bounded(cmd.errorStream, 1) }.getOrDefault(Pair(ByteArray(0), false))
                    }
                    val timedOut = AtomicBoolean(false)
                    // The timeout is clamped to 1–120 s (0 becomes 1, 600 becomes 120); when it
                    // fires it sets timedOut and closes the command, ending the stdout read below.
                    val watchdog = timers.schedule(
                        {
                            timedOut.set(true)
                            runCatching { cmd.close() }
                        },
                        timeoutSeconds.toLong().coerceIn(1, 120),
                        TimeUnit.SECONDS,
                    )
                    try {
                        val output = bounded(cmd.inputStream, limit)
                        runCatching { stderr.get(2, TimeUnit.SECONDS) }
                        // Gives the exit status time to arrive; exitCode can still be null.
                        cmd.join(5, TimeUnit.SECONDS)
                        // A fired watchdog reports timeout even though some output was read.
                        if (timedOut.get()) {
                            mapOf("code" to "timeout")
                        } else {
                            mapOf(
                                "exitCode" to cmd.exitStatus,
                                "output" to output.first.toString(Charsets.UTF_8),
                                "truncated" to output.second,
                            )
                        }
                    } finally {
                        // Cancelling without interrupting stops a late watchdog from closing a
                        // finished command.
                        watchdog.cancel(false)
                    }
                }
            }
        } catch (e: Exception) {
            mapOf("code" to if (link.ssh.connected) "exec_failed" else "connection_lost")
        }
    }

    fun open(
        id: String,
        channelId: String,
        command: String?,
        pty: Boolean,
        cols: Int,
        rows: Int,
    ): Map<String, Any?> {
        val link = linkOf(id) ?: return mapOf("code" to "not_connected")
        // Channel ids must be unique across all links.
        if (channels.containsKey(channelId)) return mapOf("code" to "busy")
        val session = try {
            link.ssh.ssh.startSession() as SessionChannel
        } catch (e: Exception) {
            null
        }
        try {
            if (session == null) throw IOException()
            if (pty) {
                // Terminal size is clamped to 10–1000 columns and 4–500 rows, with zero pixel
                // sizes.
                session.allocatePTY(
                    "xterm-256color",
                    cols.coerceIn(10, 1000),
                    rows.coerceIn(4, 500),
                    0,
                    0,
                    emptyMap(),
                )
            }
            if (command == null) session.startShell() else session.exec(command)
            val channel = Channel(id, session, session.outputStream)
            // Registered before the pumps start so finish, write and resize can find it.
            channels[channelId] = channel
            link.channels[channelId] = channel
            pool.execute { pump(channelId, channel, session.inputStream, primary = true) }
            // With a PTY only the primary stream is pumped; without one, stderr gets its own pump
            // whose events carry stderr true.
            if (!pty) {
                pool.execute { pump(channelId, channel, session.errorStream, primary = false) }
            }
            return mapOf("state" to "open")
        } catch (e: Exception) {
            runCatching { session?.close() }
            return mapOf("code" to if (link.ssh.connected) "channel_failed" else "connection_lost")
        }
    }

    private fun pump(channelId: String, channel: Channel, input: InputStream, primary: Boolean) {
        // Malformed or unmappable bytes become replacement characters instead of throwing.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        val bytes = ByteBuffer.allocate(16 * 1024)
        val text = CharBuffer.allocate(16 * 1024)
        while (true) {
            try {
                val read = input.read(bytes.array(), bytes.position(), bytes.remaining())
                if (read < 0) break
                bytes.position(bytes.position() + read)
                bytes.flip()
                // endOfInput is false, so an incomplete multi-byte sequence stays in bytes and
                // compact moves it to the front; a 3-byte character split 2/1 across reads decodes
                // on the second read.
                decoder.decode(bytes, text, false)
                bytes.compact()
                text.flip()
                // A read holding only a partial character emits nothing.
                if (text.hasRemaining()) {
                    emit?.invoke(
                        "onSshData",
                        mapOf("channel" to channelId, "data" to text.toString(), "stderr" to !primary),
                    )
                }
                text.clear()
            } catch (e: Exception) {
                // Only the primary pump ends the channel; stderr failures stop quietly.
                if (!primary) return
                finish(channelId, channel, readError = true)
                return
            }
        }
        if (primary) finish(channelId, channel, readError = false)
    }

    private fun finish(channelId: String, channel: Channel, readError: Boolean) {
        /* Wait briefly so the exit status can be recorded before it is read. */
        runCatching { channel.command.join(2, TimeUnit.SECONDS) }
        val link = links[channel.linkId]
        val exited = channel.command.exitStatus != null || channel.command.exitSignal != null
        // Priority: closed by closeChannel gives closed, an exit status or signal gives exited, a
        // read error or dropped link gives connection_lost, otherwise exited.
        val reason = when {
            channel.closing -> "closed"
            exited -> "exited"
            readError || link?.ssh?.connected != true -> "connection_lost"
            else -> "exited"
        }
        // Two-argument remove leaves alone a newer channel that reused this id.
        channels.remove(channelId, channel)
        link?.channels?.remove(channelId, channel)
        channel.writer.shutdown()
        runCatching { channel.command.close() }
        // Channels closed by the caller emit nothing here.
        if (!channel.closing) {
            emit?.invoke(
                "onSshClose",
                mapOf("channel" to channelId, "reason" to reason, "exitCode" to channel.command.exitStatus),
            )
        }
    }

    fun write(channelId: String, bytes: ByteArray): Boolean {
        val channel = channels[channelId] ?: return false
        /* Queued on the channel's single-thread writer, so writes keep their order. */
        return runCatching {
            // Returns true once queued; an unknown channel or a shut-down writer gives false, and
            // write errors inside the task are swallowed.
            channel.writer.execute {
                runCatching {
                    channel.input.write(bytes)
                    channel.input.flush()
                }
            }
        }.isSuccess
    }

    fun resize(channelId: String, cols: Int, rows: Int) {
        val channel = channels[channelId] ?: return
        runCatching {
            // Runs on the same writer, so a resize stays in order with pending writes.
            channel.writer.execute {
                runCatching {
                    channel.command.changeWindowDimensions(
                        cols.coerceIn(10, 1_000),
                        rows.coerceIn(4, 500),
                        0,
                        0,
                    )
                }
            }
        }
    }

    fun closeChannel(channelId: String) {
        val channel = channels.remove(channelId) ?: return
        // Set before closing so the pump's finish reports closed and emits no event.
        channel.closing = true
        links[channel.linkId]?.channels?.remove(channelId, channel)
        channel.writer.shutdown()
        runCatching { channel.command.close() }
    }

    fun sftp(id: String, op: String, params: Map<String, Any?>): Map<String, Any?> {
        val link = linkOf(id) ?: return mapOf("ok" to false, "code" to "not_connected")
        // Locking the link makes concurrent calls share one client; if creation fails,
        // sftp_unavailable is returned and the next call tries again.
        val client = synchronized(link) {
            link.sftp ?: runCatching { DirectSftp(link.ssh.ssh.newSFTPClient()) }.getOrNull()?.also {
                link.sftp = it
            }
        } ?: return mapOf("ok" to false, "code" to "sftp_unavailable")
        return client.handle(op, params)
    }

    /**
     * Per-connection state: the SSH link, its optional SFTP client and its open channels.
     */
    private class Link(val ssh: SshLink) {
        @Volatile
        var sftp: DirectSftp? = null
        val channels = ConcurrentHashMap<String, Channel>()
    }

    private class Channel(
        val linkId: String,
        val command: SessionChannel,
        val input: OutputStream,
    ) {
        @Volatile
        var closing = false
        /**
         * Serializes writes and resizes for this channel; finish or closeChannel shuts it down,
         * after which new tasks are rejected.
         */
        val writer = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "johan-direct-ssh-input").apply { isDaemon = true }
        }
    }
}
