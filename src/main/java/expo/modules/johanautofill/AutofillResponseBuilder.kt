package expo.modules.johanautofill

import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews

/**
 * Helper for assembling Android [Dataset] objects.
 */
object AutofillResponseBuilder {
  /**
   * Build the final `Dataset` returned by [AutofillAuthenticationActivity]
   * after the picker hands back the chosen credential.
   */
  fun buildDataset(
    session: AutofillSession,
    login: String,
    password: String,
  ): Dataset {
    // The dataset needs a presentation; a stock simple-list row is sufficient.
    val ctx = JohanAutofillService.appContext
      ?: throw IllegalStateException("Autofill service context unavailable")
    // Dataset.Builder needs a presentation view. The row label is fixed and does not depend on the
    // credential.
    val placeholder = RemoteViews(
      ctx.packageName,
      android.R.layout.simple_list_item_1,
    ).apply {
      setTextViewText(android.R.id.text1, "Johan Systems")
    }
    val builder = Dataset.Builder(placeholder)

    // Every username field gets the same login. Empty id lists add nothing, and
    // Dataset.Builder.build throws when no value was set at all.
    for (id: AutofillId in session.usernameIds) {
      builder.setValue(id, AutofillValue.forText(login))
    }
    for (id: AutofillId in session.passwordIds) {
      builder.setValue(id, AutofillValue.forText(password))
    }
    return builder.build()
  }
}
