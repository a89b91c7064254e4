/*
 * Runs string-named SFTP operations on an sshj client and reports every outcome as a map carrying
 * "ok". handle sends each request through run to a per-operation helper, merges successful fields
 * after "ok" = true, and turns exceptions into short codes. Each path is checked by validPath
 * before it reaches the client. Reads and writes move at most MAX_CHUNK bytes per call, split into
 * PACKET-sized requests. A write at offset 0 truncates, so a multi-chunk upload must send offset 0
 * first.
 */
package expo.modules.johanterminal

import java.io.Closeable
import java.util.Base64
import java.util.EnumSet
import net.schmizz.sshj.sftp.FileMode
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.sftp.Response
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.sftp.SFTPException

/**
 * SFTP ops executed directly on an open sshj [SFTPClient]. Errors come back
 * as a coded result instead of being thrown.
 */
class DirectSftp(private val sftp: SFTPClient) : Closeable {

    override fun close() = sftp.close()

    /**
     * Any type other than directory or symlink is reported as "file".
     */
    private fun typeOf(t: FileMode.Type): String = when (t) {
        FileMode.Type.DIRECTORY -> "dir"
        FileMode.Type.SYMLINK -> "link"
        else -> "file"
    }

    /**
     * Both missing-file and missing-path statuses become not_found; exceptions that are not
     * SFTPException, and unlisted statuses, become "error".
     */
    private fun code(e: Exception): String = when ((e as? SFTPException)?.statusCode) {
        Response.StatusCode.NO_SUCH_FILE, Response.StatusCode.NO_SUCH_PATH -> "not_found"
        Response.StatusCode.PERMISSION_DENIED -> "permission_denied"
        Response.StatusCode.FAILURE -> "failure"
        else -> "error"
    }

    /** Runs one op and returns a coded result. */
    fun handle(op: String, params: Map<String, Any?>): Map<String, Any?> = try {
        mapOf("ok" to true) + run(op, params)
    } catch (e: IllegalArgumentException) {
        // Validation failures here ("bad path", "unknown op", "bad data", "chunk too large")
        // return their message as the error text.
        mapOf("ok" to false, "code" to "error", "error" to (e.message ?: "bad request"))
    } catch (e: Exception) {
        // Other failures return only the code as error text, so the underlying exception message
        // is not passed on.
        mapOf("ok" to false, "code" to code(e), "error" to code(e))
    }

    /** The validated path under [key]; throws on a missing or malformed one. */
    private fun path(p: Map<String, Any?>, key: String = "path"): String =
        validPath(p[key]) ?: throw IllegalArgumentException("bad path")

    private fun run(op: String, p: Map<String, Any?>): Map<String, Any?> = when (op) {
        "list" -> list(path(p))
        "stat" -> {
            // Unlike listing, stat reports only "dir" or "file", and masking with 0xFFF keeps the
            // low twelve mode bits, e.g. 0o100644 becomes 0o644.
            val a = sftp.stat(path(p))
            mapOf(
                "type" to (if (a.type == FileMode.Type.DIRECTORY) "dir" else "file"),
                "size" to a.size.toDouble(),
                "mtime" to a.mtime.toDouble(),
                "mode" to (a.mode.permissionsMask and 0xFFF),
            )
        }
        "read" -> read(path(p), p)
        "write" -> write(path(p), p)
        "mkdir" -> { sftp.mkdir(path(p)); emptyMap() }
        "rmdir" -> { sftp.rmdir(path(p)); emptyMap() }
        "unlink" -> { sftp.rm(path(p)); emptyMap() }
        "rename" -> { sftp.rename(path(p, "from"), path(p, "to")); emptyMap() }
        "realpath" -> mapOf("path" to sftp.canonicalize(validPath(p["path"]) ?: "."))
        else -> throw IllegalArgumentException("unknown op")
    }

    private fun list(dir: String): Map<String, Any?> {
        // Dropping "." and ".." first means neither counts toward MAX_LIST or truncation.
        val all = sftp.ls(dir).filter { it.name != "." && it.name != ".." }
        // The first MAX_LIST entries in server order are kept and only those are sorted; with 6000
        // entries, 5000 are returned and truncated is true.
        val entries = all.take(MAX_LIST).map { info ->
            val a = info.attributes
            val e = mutableMapOf<String, Any?>(
                "name" to info.name,
                "type" to typeOf(a.type),
                "size" to a.size.toDouble(),
                "mtime" to a.mtime.toDouble(),
                "mode" to (a.mode.permissionsMask and 0xFFF),
            )
            if (a.type == FileMode.Type.SYMLINK) {
                // trimEnd keeps a root directory from producing "//name"; a failed stat marks the
                // link broken.
                val st = runCatching { sftp.stat("${dir.trimEnd('/')}/${info.name}") }.getOrNull()
                e["target"] = when {
                    st == null -> "broken"
                    st.type == FileMode.Type.DIRECTORY -> "dir"
                    else -> "file"
                }
                // A resolved link reports its target's size instead of the link's own.
                if (st != null) e["size"] = st.size.toDouble()
            }
            e
        }.sortedWith(compareBy({ if (it["type"] == "dir") 0 else 1 }, { it["name"] as String }))
        return mapOf("entries" to entries, "truncated" to (all.size > MAX_LIST))
    }

    private fun read(path: String, p: Map<String, Any?>): Map<String, Any?> {
        val offset = (p["offset"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0L
        // A missing length means MAX_CHUNK; length 0 becomes 1 and 1,000,000 becomes 262144.
        val length = ((p["length"] as? Number)?.toInt() ?: MAX_CHUNK).coerceIn(1, MAX_CHUNK)
        val buf = ByteArray(length)
        var off = 0
        sftp.open(path, EnumSet.of(OpenMode.READ)).use { f ->
            while (off < length) {
                // Each request asks for at most PACKET bytes, so length 100000 reads 32768, 32768,
                // 32768, then 1696 bytes.
                val n = f.read(offset + off, buf, off, minOf(PACKET, length - off))
                // A read of zero or fewer bytes ends the loop and the buffer is cut to what was
                // filled.
                if (n <= 0) break
                off += n
            }
        }
        return mapOf(
            "data" to Base64.getEncoder().encodeToString(if (off == length) buf else buf.copyOf(off)),
            "eof" to (off < length),
        )
    }

    private fun write(path: String, p: Map<String, Any?>): Map<String, Any?> {
        // Missing, non-string and undecodable data all end in "bad data".
        val data = (p["data"] as? String)?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        } ?: throw IllegalArgumentException("bad data")
        // The limit applies to decoded bytes, not to the Base64 text.
        if (data.size > MAX_CHUNK) throw IllegalArgumentException("chunk too large")
        val offset = (p["offset"] as? Number)?.toLong()?.coerceAtLeast(0) ?: 0L
        // offset 0 starts a fresh write (truncate); later offsets write into the existing file.
        val modes = if (offset == 0L) {
            EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC)
        } else {
            // Without CREAT, a non-zero offset on a file that does not exist fails.
            EnumSet.of(OpenMode.WRITE)
        }
        sftp.open(path, modes).use { f ->
            var off = 0
            while (off < data.size) {
                val n = minOf(PACKET, data.size - off)
                f.write(offset + off, data, off, n)
                off += n
            }
        }
        // The count is the decoded byte length, all of which was sent.
        return mapOf("written" to data.size)
    }

    companion object {
        private const val MAX_LIST = 5000
        /**
         * Public so callers can size their chunks to the read and write limit.
         */
        const val MAX_CHUNK = 256 * 1024
        private const val PACKET = 32768

        /** The path if it is a non-empty string of at most 4096 chars without a NUL byte, else null. */
        private fun validPath(v: Any?): String? =
            (v as? String)?.takeIf { it.isNotEmpty() && it.length <= 4096 && !it.contains('\u0000') }
    }
}
