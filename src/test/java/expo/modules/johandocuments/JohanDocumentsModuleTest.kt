/*
 * Tests the documents module through the host bridge against a local documents provider whose root
 * is a folder in the activity cache. setUp must run first: it starts the activity and maps the
 * "docs" authority onto that folder, so every URI built by tree and doc resolves to a file under
 * root. Files made by local sit beside root, outside the tree, and are reached only by file URIs.
 * Calls run synchronously through call, and code turns a thrown CodedException into its code
 * string so each test can check results and error codes in one line.
 */
package expo.modules.johandocuments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.documents.LocalDocumentsProvider.Companion.documentId
import standin.installDocuments

@RunWith(RobolectricTestRunner::class)
class JohanDocumentsModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  private lateinit var root: File
  /**
   * Tree URI for the provider's top folder, because documentId("") names root itself.
   */
  private val tree = DocumentsContract.buildTreeDocumentUri("docs", documentId(""))

  @Before
  fun setUp() {
    controller.setup()
    root = File(controller.get().cacheDir, "root").apply { mkdirs() }
    installDocuments("docs", root)
  }

  private fun call(fn: String, vararg args: Any?) = ExpoHost.call("JohanDocuments", fn, *args)

  /**
   * Yields null when the block returns normally and the exception's code when it fails, so a
   * missing error shows up as an assertion against null.
   */
  private fun code(block: () -> Any?) = try { block(); null } catch (e: CodedException) { e.code }

  private fun doc(path: String) = DocumentsContract.buildDocumentUriUsingTree(tree, documentId(path)).toString()

  /**
   * Without text no file is written, so the URI names a file that does not exist yet, as a
   * destination or a missing source needs.
   */
  private fun local(name: String, text: String? = null) =
    File(root.parent, name).apply { text?.let(::writeText) }.let { Uri.fromFile(it).toString() }

  @Test
  fun listNamesListsFilesOnly() {
    File(root, "a.txt").writeText("a")
    File(root, "sub").mkdir()
    assertEquals(listOf("a.txt"), call("listNames", "$tree"))
    // A tree whose folder "no" does not exist fails with a coded error instead of returning an
    // empty list.
    assertEquals("ERR_DIR_UNAVAILABLE", code { call("listNames", "${DocumentsContract.buildTreeDocumentUri("docs", documentId("no"))}") })
  }

  @Test
  fun saveFromFileCopiesInAndReplacesThroughAPartFile() {
    val source = local("src", "new")
    assertEquals(mapOf("uri" to doc("b.bin"), "name" to "b.bin"), call("saveFromFile", source, "$tree", "b.bin", false))
    File(root, "a.txt").writeText("old text")
    // With the flag true an existing target is overwritten under the same name, not saved under a
    // new one.
    assertEquals(mapOf("uri" to doc("a.txt"), "name" to "a.txt"), call("saveFromFile", source, "$tree", "a.txt", true))
    // Only the two target names remain, so no extra file is left behind by the replacement.
    assertEquals(listOf("a.txt", "b.bin"), root.list()!!.sorted())
    assertEquals("new", File(root, "a.txt").readText())
    assertEquals("ERR_SOURCE_MISSING", code { call("saveFromFile", local("none"), "$tree", "c", false) })
    // A content URI is refused as a source; only file URIs are accepted here.
    assertEquals("ERR_NOT_LOCAL", code { call("saveFromFile", doc("a.txt"), "$tree", "c", false) })
  }

  @Test
  fun copyToFileCountsBytesAndLeavesNoDestinationOnAFailedRead() {
    File(root, "a.txt").writeText("hello")
    // The byte count arrives as a Double, the number type that crosses the bridge, and both
    // content and file URIs work as sources.
    assertEquals(5.0, call("copyToFile", doc("a.txt"), local("d1")))
    assertEquals(5.0, call("copyToFile", local("d1"), local("d2")))
    assertEquals("hello", File(root.parent, "d2").readText())
    assertEquals("ERR_READ_FAILED", code { call("copyToFile", doc("gone"), local("d3")) })
    // The failed read must not create an empty destination file.
    assertFalse(File(root.parent, "d3").exists())
  }

  @Test
  fun pickSaveDocumentAnswersWithThePickedUriOrNull() {
    val activity = shadowOf(controller.get())
    val picked = ExpoHost.callAsync("JohanDocuments", "pickSaveDocument", "x.bin")
    val request = activity.nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
    assertEquals("x.bin", request.getStringExtra(Intent.EXTRA_TITLE))
    // Only one picker may be open at a time; a second request fails at once while the first is
    // pending.
    assertEquals("ERR_PICKER_BUSY", code { call("pickSaveDocument", "y") })
    activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse(doc("x.bin"))))
    assertEquals(doc("x.bin"), picked.await())
    val cancelled = ExpoHost.callAsync("JohanDocuments", "pickSaveDocument", "x.bin")
    // A cancelled picker resolves null instead of rejecting.
    activity.receiveResult(request, Activity.RESULT_CANCELED, null)
    assertNull(cancelled.await())
    val open = ExpoHost.callAsync("JohanDocuments", "pickSaveDocument", "x.bin")
    // Destroying the activity with a picker open resolves it null, and later requests fail because
    // no activity is left.
    controller.pause().stop().destroy()
    assertNull(open.await())
    assertEquals("ERR_PICKER_UNAVAILABLE", code { call("pickSaveDocument", "z") })
  }

  @Test
  fun saveToPickedDocumentOverwritesAndDeletesTheDocumentOnAFailedWrite() {
    File(root, "p.bin").writeText("older and longer")
    val source = local("src", "new")
    // The result carries the picked document's own name; the asked name is not used.
    assertEquals(mapOf("uri" to doc("p.bin"), "name" to "p.bin"), call("saveToPickedDocument", source, doc("p.bin"), "asked"))
    // The longer old content is gone, so the write truncates the document before writing.
    assertEquals("new", File(root, "p.bin").readText())
    assertEquals("ERR_ACCESS_DENIED", code { call("saveToPickedDocument", source, source, "n") })
    File(root, "dir").mkdir()
    assertEquals("ERR_WRITE_FAILED", code { call("saveToPickedDocument", source, doc("dir"), "n") })
    // A write that fails on a directory document also deletes that document.
    assertFalse(File(root, "dir").exists())
  }
}
