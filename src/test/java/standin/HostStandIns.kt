// Host side of the stand-ins in stubs/java/standin: registers them with Robolectric the way a device
// has them. Tests and the start launcher call these.
package standin

import android.content.Context
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import standin.documents.LocalDocumentsProvider
import standin.signin.SignInWithGoogleProvider

/** Serves the folder [root] as the documents provider of [authority]. */
fun installDocuments(authority: String, root: File): LocalDocumentsProvider =
  Robolectric.buildContentProvider(LocalDocumentsProvider::class.java)
    .create(LocalDocumentsProvider.info(authority, root)).get()

/**
 * Leaves out the framework's credential service, so androidx.credentials takes the provider its package
 * info names: [SignInWithGoogleProvider]. Call before the first sign-in.
 */
fun installSignIn(context: Context) {
  ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
  shadowOf(context.packageManager).addOrUpdateService(SignInWithGoogleProvider.serviceInfo(context))
}
