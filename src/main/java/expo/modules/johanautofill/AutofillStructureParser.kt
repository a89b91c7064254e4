/*
 * Walks every window's view tree once, depth first, and sorts the autofillable text fields into
 * login fields and password fields. A web domain reported by a node itself wins. Otherwise, for a
 * package that BrowserTrust lists, the host shown in that browser's URL bar is used and flagged,
 * and the caller decides whether to trust it. Fields that no hint, input type or html attribute
 * identifies fall back to position. textValues reuses the same traversal to read what is typed in
 * each field.
 */
package expo.modules.johanautofill

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.net.Uri
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

/**
 * Reads a screen's [AssistStructure]: which fields take a login and which a password, and which
 * web domain (if any) the screen belongs to.
 */
object AutofillStructureParser {
  /**
   * webScheme is empty when unknown, and domainFromUrlBar is true only when webDomain was read
   * from a URL bar rather than from a node's own web domain.
   */
  data class ParseResult(
    val packageName: String,
    val usernameIds: List<AutofillId>,
    val passwordIds: List<AutofillId>,
    val webDomain: String?,
    val webScheme: String,
    val domainFromUrlBar: Boolean,
  )

  // Autofill hints and html autocomplete tokens, compared in lower case.
  private val PASSWORD_HINTS = setOf("password", "current-password", "new-password")
  private val USERNAME_HINTS = setOf("username", "emailaddress", "email")
  private val TEXT_PASSWORD_VARIATIONS = setOf(
    InputType.TYPE_TEXT_VARIATION_PASSWORD,
    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
  )
  private val TEXT_EMAIL_VARIATIONS = setOf(
    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
    InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
  )
  private val SHOWN_SCHEME = Regex("^([A-Za-z][A-Za-z0-9+.-]*)://")

  fun parse(structure: AssistStructure): ParseResult {
    val packageName = structure.activityComponent?.packageName.orEmpty()
    val urlBarId = BrowserTrust.urlBarId(packageName)
    val usernameIds = mutableListOf<AutofillId>()
    val passwordIds = mutableListOf<AutofillId>()
    // Every editable text field in view order, for the username fallback below.
    val textIds = mutableListOf<AutofillId>()
    /**
     * This is the first node in traversal order that reports a web domain; later ones are ignored.
     */
    var webNode: ViewNode? = null
    var urlBar: ViewNode? = null
    forEachNode(structure) { node ->
      if (webNode == null && !node.webDomain.isNullOrEmpty()) webNode = node
      val isUrlBar = urlBarId != null && "${node.idPackage}:id/${node.idEntry}" == urlBarId
      if (isUrlBar && urlBar == null) urlBar = node
      val id = node.autofillId
      // The browser's URL bar is never a login field.
      if (id != null && node.autofillType == View.AUTOFILL_TYPE_TEXT && !isUrlBar) {
        textIds += id
        val html = htmlInput(node)
        val hints = hints(node, html)
        // The password rules are tested first, so a field that matches both sets of rules counts
        // only as a password.
        when {
          isPassword(node, html, hints) -> passwordIds += id
          isUsername(node, html, hints) -> usernameIds += id
        }
      }
    }
    // A password screen without a recognisable username field: the text field just before the
    // first password field is taken as the username.
    if (passwordIds.isNotEmpty() && usernameIds.isEmpty()) {
      // passwordIds[0] is always in textIds, because both lists are filled together. Example: text
      // fields 1, 2 and 3, with 3 the password, give subList [1, 2], so 2 becomes the username. If
      // the password is the first text field, the sublist is empty and nothing is added.
      textIds.subList(0, textIds.indexOf(passwordIds[0])).lastOrNull()?.let { usernameIds += it }
    }
    webNode?.let {
      // ViewNode.getWebScheme exists from API 28.
      val webScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.webScheme.orEmpty() else ""
      // The URL bar is not consulted on this path, so a page's own domain overrides whatever the
      // browser shows.
      return ParseResult(packageName, usernameIds, passwordIds, it.webDomain, webScheme, false)
    }
    // Only a known browser's URL bar is read; the caller decides whether that browser is trusted.
    val url = urlBar?.text?.toString()?.trim().orEmpty()
    val scheme = SHOWN_SCHEME.find(url)?.groupValues?.get(1)
    val host = if (url.isEmpty()) null else Uri.parse(if (scheme != null) url else "https://$url").host
    if (host.isNullOrEmpty()) return ParseResult(packageName, usernameIds, passwordIds, null, "", false)
    return ParseResult(packageName, usernameIds, passwordIds, host, scheme?.lowercase().orEmpty(), true)
  }

  /**
   * Maps each node that has an autofill id to its current text, preferring a text autofill value
   * over the displayed text. Nodes with neither are left out, and a repeated id keeps the last
   * value in traversal order.
   */
  fun textValues(structure: AssistStructure): Map<AutofillId, String> {
    val values = LinkedHashMap<AutofillId, String>()
    forEachNode(structure) { node ->
      val id = node.autofillId ?: return@forEachNode
      val value = node.autofillValue
      val text = if (value != null && value.isText) value.textValue else node.text
      if (text != null) values[id] = text.toString()
    }
    return values
  }

  private fun isPassword(node: ViewNode, html: Map<String, String>?, hints: List<String>): Boolean {
    val type = node.inputType
    // Variations are compared only within their own input class, because the same variation bits
    // mean different things in the text and number classes. A number field carrying the text
    // password variation is therefore not a password.
    val variation = type and InputType.TYPE_MASK_VARIATION
    return hints.any { it in PASSWORD_HINTS } ||
      (type and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT && variation in TEXT_PASSWORD_VARIATIONS) ||
      (type and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER &&
        variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) ||
      html?.get("type") == "password"
  }

  private fun isUsername(node: ViewNode, html: Map<String, String>?, hints: List<String>): Boolean {
    val type = node.inputType
    return hints.any { it in USERNAME_HINTS } ||
      (type and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
        type and InputType.TYPE_MASK_VARIATION in TEXT_EMAIL_VARIATIONS) ||
      html?.get("type") == "email"
  }

  /** The node's autofill hints plus the tokens of its html autocomplete attribute, in lower case. */
  private fun hints(node: ViewNode, html: Map<String, String>?): List<String> =
    node.autofillHints.orEmpty().map { it.lowercase() } +
      html?.get("autocomplete").orEmpty().split(' ', '\t', '\n').filter { it.isNotEmpty() }

  /** Attributes of an html `<input>` (names and values in lower case), null for any other node. */
  private fun htmlInput(node: ViewNode): Map<String, String>? {
    val html = node.htmlInfo ?: return null
    if (!html.tag.equals("input", ignoreCase = true)) return null
    // A null attribute value becomes an empty string, so lookups of "type" or "autocomplete" on a
    // present attribute never return null.
    return html.attributes.orEmpty().associate { it.first.lowercase() to it.second.orEmpty().lowercase() }
  }

  /**
   * Visits nodes in pre-order, depth first, over all windows in order; a window without a root
   * view is skipped.
   */
  private fun forEachNode(structure: AssistStructure, action: (ViewNode) -> Unit) {
    fun visit(node: ViewNode) {
      action(node)
      for (i in 0 until node.childCount) visit(node.getChildAt(i))
    }
    for (i in 0 until structure.windowNodeCount) structure.getWindowNodeAt(i).rootViewNode?.let(::visit)
  }
}
