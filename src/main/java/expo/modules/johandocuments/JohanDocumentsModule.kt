package expo.modules.johandocuments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.OsConstants
import androidx.documentfile.provider.DocumentFile
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class JohanDocumentsModule : Module() {
  companion object {
    /**
     * Request code that links a result in OnActivityResult to pickSaveDocument; results with any
     * other code are ignored.
     */
    private const val SAVE_DOCUMENT_REQUEST = 8329
    private const val MIME_BINARY = "application/octet-stream"
    // 256 KB buffer for stream copies.
    private const val BUFFER_BYTES = 256 * 1024
  }

  // Only one SAF save picker can be pending at a time; concurrent calls
  // are rejected in pickSaveDocument.
  private var pendingSavePicker: Promise? = null

  /**
   * Throws ERR_NO_CONTEXT instead of returning null, so helpers that use the content resolver can
   * rely on a context.
   */
  private fun context(): Context = appContext.reactContext
    ?: throw CodedException("ERR_NO_CONTEXT", "React context is null", null)

  // SAF tree URIs (content://) need DocumentFile — a raw File cannot resolve them.
  private fun tree(treeUri: String): DocumentFile {
    val dir = DocumentFile.fromTreeUri(context(), Uri.parse(treeUri))
    // fromTreeUri can return null, and a URI that resolves to something other than a directory is
    // rejected the same way.
    if (dir == null || !dir.isDirectory) {
      throw CodedException("ERR_DIR_UNAVAILABLE", "Folder is not available: $treeUri", null)
    }
    return dir
  }

  private fun localFile(uri: String): File {
    val parsed = Uri.parse(uri)
    val path = parsed.path
    if (parsed.scheme != "file" || path == null) {
      throw CodedException("ERR_NOT_LOCAL", "Expected a file:// URI: $uri", null)
    }
    return File(path)
  }

  // Returns the number of bytes copied so callers can verify the copy is complete.
  private fun copyStream(input: InputStream, output: OutputStream): Long {
    val buffer = ByteArray(BUFFER_BYTES)
    // Long total, so counts for sources over 2 GB do not overflow.
    var total = 0L
    while (true) {
      val read = input.read(buffer)
      // read returns -1 only at end of stream; a zero-byte read just loops again.
      if (read < 0) break
      output.write(buffer, 0, read)
      total += read
    }
    output.flush()
    return total
  }

  /**
   * Fails with ERR_WRITE_FAILED when the resolver gives null instead of a stream.
   */
  private fun openOutput(uri: Uri): OutputStream =
    context().contentResolver.openOutputStream(uri, "w")
      ?: throw CodedException("ERR_WRITE_FAILED", "Could not open $uri for writing", null)

  // When replacing an existing file, the data is first written under a hidden ".part"
  // name so the original is only removed after the copy has fully succeeded.
  private fun saveFromFile(sourceUri: String, treeUri: String, name: String, replace: Boolean): Map<String, Any?> {
    val source = localFile(sourceUri)
    if (!source.isFile) {
      throw CodedException("ERR_SOURCE_MISSING", "Source file is missing", null)
    }
    val dir = tree(treeUri)

    // Only the replace mode looks up an existing file with the same name up front.
    val collision = if (replace) dir.findFile(name)?.takeIf { it.isFile } else null
    // For example, replacing "report.pdf" first writes ".report.pdf.<millis>.part", so the
    // original stays intact until the copy is verified.
    var writeName = if (collision != null) ".$name.${System.currentTimeMillis()}.part" else name
    val target = dir.createFile(MIME_BINARY, writeName)
      ?: throw CodedException("ERR_CREATE_FAILED", "Could not create $writeName", null)

    try {
      val bytes = source.inputStream().use { input ->
        openOutput(target.uri).use { output -> copyStream(input, output) }
      }
      // A short copy counts as a failure; the catch below deletes the target and rethrows this
      // coded error unchanged.
      if (bytes != source.length()) {
        throw CodedException("ERR_WRITE_FAILED", "Wrote $bytes of ${source.length()} bytes", null)
      }
    } catch (error: Throwable) {
      // Removes the half-written target; when replacing, the original has not been touched yet.
      target.delete()
      throw if (error is CodedException) {
        error
      } else {
        CodedException("ERR_WRITE_FAILED", error.message, error)
      }
    }

    // The provider may adjust the created name, so the name it actually used is preferred.
    writeName = target.name ?: writeName
    if (collision != null) {
      // The original is deleted only after a complete copy; if the rename then fails, the data
      // stays under the .part name and that name is returned without an error.
      if (collision.delete()) {
        if (target.renameTo(name)) writeName = name
      } else {
        // If the original cannot be deleted, the new copy is discarded so the folder keeps only
        // the old file.
        target.delete()
        throw CodedException("ERR_REPLACE_FAILED", "Could not replace $name", null)
      }
    }

    return mapOf(
      "uri" to target.uri.toString(),
      "name" to writeName,
    )
  }

  private fun saveToPickedDocument(sourceUri: String, documentUri: String, name: String): Map<String, Any?> {
    val source = localFile(sourceUri)
    if (!source.isFile) {
      throw CodedException("ERR_SOURCE_MISSING", "Temporary download is missing", null)
    }
    val document = Uri.parse(documentUri)
    // Only content URIs are written. Mode "wt" truncates, so writing a shorter file leaves none of
    // the old bytes.
    if (document.scheme != "content") {
      throw CodedException("ERR_ACCESS_DENIED", "Expected a SAF document URI", null)
    }
    try {
      val bytes = source.inputStream().use { input ->
        context().contentResolver.openOutputStream(document, "wt")?.use { output ->
          copyStream(input, output)
        } ?: throw CodedException("ERR_ACCESS_DENIED", "Document cannot be opened for writing", null)
      }
      if (bytes != source.length()) {
        throw CodedException("ERR_WRITE_FAILED", "Incomplete document copy", null)
      }
      // Looking up the display name is best-effort; a failed query or an empty cursor falls back
      // to the requested name.
      val displayName = try {
        context().contentResolver.query(document, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
          ?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
          }
      } catch (_: Exception) {
        null
      }
      return mapOf("uri" to document.toString(), "name" to (displayName ?: name))
    } catch (error: Throwable) {
      try {
        // On any failure the picked document is deleted, and errors from that delete are ignored
        // before storageError maps the original error.
        DocumentsContract.deleteDocument(context().contentResolver, document)
      } catch (_: Exception) { }
      throw storageError(error)
    }
  }

  private fun storageError(error: Throwable): CodedException {
    if (error is CodedException) return error
    if (error is SecurityException) {
      return CodedException(
        "ERR_ACCESS_DENIED",
        "The selected document cannot be written",
        error
      )
    }
    // Walks the cause chain looking for an errno, so an IOException wrapping
    // ErrnoException(ENOSPC) becomes ERR_NO_SPACE; other errnos keep the walk going, and nothing
    // matching falls through to ERR_WRITE_FAILED.
    var cause: Throwable? = error
    while (cause != null) {
      if (cause is ErrnoException) {
        when (cause.errno) {
          OsConstants.ENOSPC ->
            return CodedException("ERR_NO_SPACE", "Not enough storage", error)
          OsConstants.EACCES, OsConstants.EPERM ->
            return CodedException("ERR_ACCESS_DENIED", "Document access denied", error)
        }
      }
      cause = cause.cause
    }
    return CodedException("ERR_WRITE_FAILED", "Could not finish writing selected document", error)
  }

  // Copies a content:// or file:// source into a local file and returns the byte count.
  private fun copyToFile(sourceUri: String, destUri: String): Double {
    val dest = localFile(destUri)
    val parsed = Uri.parse(sourceUri)
    // A source that cannot be opened (missing, not readable) is a read failure as well.
    val input: InputStream? = try {
      // An unknown scheme yields null, which the check below turns into ERR_READ_FAILED.
      when (parsed.scheme) {
        "content" -> context().contentResolver.openInputStream(parsed)
        "file" -> localFile(sourceUri).inputStream()
        else -> null
      }
    } catch (error: Exception) {
      // Coded errors, such as ERR_NOT_LOCAL, pass through unchanged; all others are wrapped as
      // read failures.
      throw error as? CodedException ?: CodedException("ERR_READ_FAILED", error.message, error)
    }
    val stream = input ?: throw CodedException("ERR_READ_FAILED", "Could not open $sourceUri", null)

    return try {
      stream.use { source ->
        dest.outputStream().use { output -> copyStream(source, output).toDouble() }
      }
    } catch (error: Throwable) {
      // Any failure during the copy, including a write error on the destination, deletes the
      // destination and is reported as ERR_READ_FAILED unless already coded.
      dest.delete()
      throw if (error is CodedException) {
        error
      } else {
        CodedException("ERR_READ_FAILED", error.message, error)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("JohanDocuments")

    // Returns only the names of files; subfolders and entries without a name are left out.
    AsyncFunction("listNames") { treeUri: String ->
      tree(treeUri).listFiles().filter { it.isFile }.mapNotNull { it.name }
    }

    AsyncFunction("saveFromFile") { sourceUri: String, treeUri: String, name: String, replace: Boolean ->
      saveFromFile(sourceUri, treeUri, name, replace)
    }

    AsyncFunction("copyToFile") { sourceUri: String, destUri: String ->
      copyToFile(sourceUri, destUri)
    }

    AsyncFunctionWithPromise("pickSaveDocument") { name: String, promise: Promise ->
      synchronized(this@JohanDocumentsModule) {
        if (pendingSavePicker != null) {
          promise.reject(
            CodedException("ERR_PICKER_BUSY", "A save dialog is already open", null)
          )
          return@AsyncFunctionWithPromise
        }
        val activity = appContext.currentActivity
        if (activity == null) {
          promise.reject(
            CodedException("ERR_PICKER_UNAVAILABLE", "No foreground activity", null)
          )
          return@AsyncFunctionWithPromise
        }
        // Stored before the launch, which happens later on the UI thread, so the result handler
        // can find the promise.
        pendingSavePicker = promise
        activity.runOnUiThread {
          try {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
              addCategory(Intent.CATEGORY_OPENABLE)
              type = MIME_BINARY
              putExtra(Intent.EXTRA_TITLE, name)
              addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION
              )
            }
            activity.startActivityForResult(intent, SAVE_DOCUMENT_REQUEST)
          } catch (error: Exception) {
            // If the launch fails, the slot is cleared and the promise rejected, so a later call
            // is not refused as busy.
            val current = pendingSavePicker
            pendingSavePicker = null
            current?.reject(
              CodedException("ERR_PICKER_UNAVAILABLE", "Could not open save dialog", error)
            )
          }
        }
      }
    }

    AsyncFunction("saveToPickedDocument") { sourceUri: String, documentUri: String, name: String ->
      saveToPickedDocument(sourceUri, documentUri, name)
    }

    OnActivityResult { _, payload ->
      if (payload.requestCode != SAVE_DOCUMENT_REQUEST) return@OnActivityResult
      val promise = pendingSavePicker
      // Cleared before settling so a new picker can start at once. Cancelling resolves null, OK
      // with a content URI resolves the URI string, and anything else rejects.
      pendingSavePicker = null
      if (payload.resultCode == Activity.RESULT_CANCELED) {
        promise?.resolve(null)
        return@OnActivityResult
      }
      val uri = payload.data?.data
      if (payload.resultCode == Activity.RESULT_OK && uri?.scheme == "content") {
        promise?.resolve(uri.toString())
      } else {
        promise?.reject(
          CodedException("ERR_PICKER_UNAVAILABLE", "Save dialog returned no document", null)
        )
      }
    }

    OnActivityDestroys {
      val promise = pendingSavePicker
      // Settle a still-pending picker as cancelled (null) so the promise is not left hanging.
      promise?.resolve(null)
      // Clearing the slot lets a pickSaveDocument call after the activity is recreated open a new
      // dialog instead of failing as busy.
      pendingSavePicker = null
    }
  }
}
