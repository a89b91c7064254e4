package expo.modules.johanautofill

import android.app.assist.AssistStructure
import android.view.autofill.AutofillId

object AutofillStructureParser {
  data class ParseResult(
    val packageName: String,
    val usernameIds: List<AutofillId>,
    val passwordIds: List<AutofillId>,
    val webDomain: String?,
    val webScheme: String,
    val domainFromUrlBar: Boolean,
  )

  fun parse(structure: AssistStructure): ParseResult = TODO()

  fun textValues(structure: AssistStructure): Map<AutofillId, String> = TODO()
}
