/*
 * Robolectric tests for the autofill service, the parser and browser trust, built on hand-made
 * AssistStructure trees whose private fields are set by reflection. fill and save pass a structure
 * to the service through proxy callbacks that record the method called and its last argument.
 * started fires a returned IntentSender and reads the activity it launched. The flows then
 * continue through the module's functions, called by name with ExpoHost.call.
 */
package expo.modules.johanautofill

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.CancellationSignal
import android.provider.Settings
import android.service.autofill.*
import android.text.InputType.*
import android.util.Pair
import android.view.View
import android.view.ViewStructure.HtmlInfo
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT
import android.view.autofill.AutofillValue
import android.widget.FrameLayout
import android.widget.TextView
import com.meldazo.app.MainActivity
import expo.modules.ExpoHost
import expo.modules.johanautofill.BrowserTrust.Status.*
import expo.modules.kotlin.exception.CodedException
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.setupService(JohanAutofillService::class.java)
  /**
   * The input type of a plain password text field.
   */
  private val pw = TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD

  /**
   * Sets a private field by name and returns the receiver, so calls can chain.
   */
  private fun <T : Any> T.f(name: String, v: Any?) = apply { ReflectionHelpers.setField(this, name, v) }

  /**
   * An id makes the node an autofillable text field. html is a single "name=value" input
   * attribute, res is a "package:id/entry" view id, and kids become the node's children.
   */
  private fun node(
    id: Int? = null, hints: String? = null, input: Int = 0, html: String? = null, value: String? = null,
    text: String? = null, domain: String? = null, res: String? = null, vararg kids: ViewNode,
  ): ViewNode = ViewNode().apply {
    if (id != null) f("mAutofillId", AutofillId(id)).f("mAutofillType", View.AUTOFILL_TYPE_TEXT)
    f("mAutofillHints", hints?.let { arrayOf(it) }).f("mInputType", input).f("mChildren", kids)
    if (html != null) f("mHtmlInfo", object : HtmlInfo() {
      override fun getTag() = "input"
      override fun getAttributes() = listOf(html.split("=").let { Pair(it[0], it[1]) })
    })
    // Every node gets the https scheme, but the parser reads it only from a node that also has a
    // domain.
    f("mAutofillValue", value?.let { AutofillValue.forText(it) }).f("mWebDomain", domain).f("mWebScheme", "https")
    res?.split(":id/")?.let { f("mIdPackage", it[0]).f("mIdEntry", it[1]) }
    // The text holder is a nested class built by reflection, with its own mText field.
    if (text != null) f("mText", ReflectionHelpers.callConstructor(Class.forName(ViewNode::class.java.name + "Text")).f("mText", text))
  }

  /**
   * Each root becomes one window; each WindowNode is allocated without running a constructor and
   * then given its root.
   */
  private fun structure(pkg: String, vararg roots: ViewNode) = AssistStructure().f("mActivityComponent", ComponentName(pkg, "A")).apply {
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val alloc = unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
    for (r in roots) ReflectionHelpers.getField<ArrayList<Any>>(this, "mWindowNodes") += alloc.invoke(unsafe, AssistStructure.WindowNode::class.java)!!.f("mRoot", r)
  }

  /**
   * A login form with username field 2 holding " bob " and password field 3 holding "p w"; extra
   * nodes are added as siblings.
   */
  private fun login(pkg: String = "com.other", vararg more: ViewNode) =
    structure(pkg, node(kids = arrayOf(node(2, hints = "username", value = " bob "), node(3, input = pw, value = "p w"), *more)))

  /**
   * A dynamic proxy for a callback interface that records each call's method name and last
   * argument, then returns null.
   */
  private fun <T> callback(type: Class<T>, out: MutableList<Any?>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a -> out += m.name; out += a.last(); null })

  /**
   * The result list is [method name, argument], so index 1 holds the FillResponse or null.
   */
  private fun fill(s: AssistStructure) = mutableListOf<Any?>().also {
    val contexts = listOf(FillContext(1, s, AutofillId(1)))
    service.onFillRequest(FillRequest(1, contexts, listOf(), null, 0, null, null), CancellationSignal(), FillCallback(callback(IFillCallback::class.java, it), 1))
  }

  private fun save(s: AssistStructure) = mutableListOf<Any?>().also {
    val cb = ClassParameter.from(ISaveCallback::class.java, callback(ISaveCallback::class.java, it))
    service.onSaveRequest(SaveRequest(arrayListOf(FillContext(1, s, AutofillId(1))), null, null), ReflectionHelpers.callConstructor(SaveCallback::class.java, cb))
  }

  private fun started(sender: Any?): Intent {
    (sender as IntentSender).sendIntent(app, 0, null, null, null)
    return shadowOf(app).nextStartedActivity
  }

  private fun response(s: AssistStructure) = fill(s)[1] as FillResponse
  private fun unlock(s: AssistStructure) = started(response(s).datasets!![0].authentication)
  private fun call(fn: String, vararg a: Any?) = ExpoHost.call("JohanAutofill", fn, *a)
  private fun host() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * The expected getAutofillMatchContext map; trustedBrowser is false in every case here.
   */
  private fun context(pkg: String, domain: String, scheme: String, known: Boolean) =
    mapOf("packageName" to pkg, "webDomain" to domain, "webScheme" to scheme, "trustedBrowser" to false, "knownBrowser" to known)

  /**
   * Installs a package signed with a two-byte signature, which leaves a listed browser UNVERIFIED,
   * as browserTrustListsKnownBrowsersOnly asserts.
   */
  private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2)))) }
  })

  @Test
  fun fillAnswersOneLockedDatasetAndSaveInfo() {
    val response = response(login())
    val dataset = response.datasets!!.single()
    // The single dataset holds the username and password ids in that order, and it opens the
    // authentication activity, whose session records the calling package.
    assertEquals(listOf(AutofillId(2), AutofillId(3)), dataset.fieldIds)
    val intent = started(dataset.authentication)
    assertEquals(AutofillAuthenticationActivity::class.java.name, intent.component!!.className)
    assertEquals("com.other", AutofillSessionStore.peek(intent.getStringExtra(AutofillAuthenticationActivity.EXTRA_SESSION_ID)!!)!!.packageName)
    // Saving requires the password field and treats the username as optional.
    assertArrayEquals(arrayOf(AutofillId(3)), response.saveInfo!!.requiredIds)
    assertArrayEquals(arrayOf(AutofillId(2)), response.saveInfo!!.optionalIds)
    assertEquals(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE, response.saveInfo!!.flags)
    // The app's own package, and a screen with no password field, both get onSuccess with a null
    // response.
    assertEquals(listOf("onSuccess", null), fill(login("com.meldazo.app")))
    assertEquals(listOf("onSuccess", null), fill(structure("com.other", node(4))))
  }

  @Test
  fun unlockOpensPickerAndCompletesWithDataset() {
    host()
    val intent = unlock(login("com.other", node(domain = "example.org")))
    val id = intent.getStringExtra(AutofillAuthenticationActivity.EXTRA_SESSION_ID)
    val auth = Robolectric.buildActivity(AutofillAuthenticationActivity::class.java, intent).create().get()
    // The picker deep link carries the session id, the calling package and the web domain.
    // completeAutofill then returns a dataset with the given values in field order and ends the
    // session.
    assertEquals("meldazo://autofill-picker?sessionId=$id&packageName=com.other&webDomain=example.org", shadowOf(auth).nextStartedActivity.dataString)
    assertEquals(context("com.other", "example.org", "https", false), call("getAutofillMatchContext", id))
    call("completeAutofill", id, "bob", "pw")
    assertEquals(RESULT_OK, shadowOf(auth).resultCode)
    val dataset = shadowOf(auth).resultIntent.getParcelableExtra(EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
    assertEquals(listOf(AutofillValue.forText("bob"), AutofillValue.forText("pw")), dataset.fieldValues)
    assertNull(call("getAutofillMatchContext", id))
  }

  @Test
  fun cancelledOrUsedSessionEndsCanceled() {
    host()
    val intent = unlock(login())
    val auth = Robolectric.buildActivity(AutofillAuthenticationActivity::class.java, intent).create().get()
    // Cancelling finishes the waiting activity with RESULT_CANCELED. Relaunching the same intent
    // finishes at once, because the session is gone.
    call("cancelAutofill", intent.getStringExtra(AutofillAuthenticationActivity.EXTRA_SESSION_ID))
    assertTrue(auth.isFinishing)
    assertEquals(RESULT_CANCELED, shadowOf(auth).resultCode)
    val used = Robolectric.buildActivity(AutofillAuthenticationActivity::class.java, intent).create().get()
    assertTrue(used.isFinishing)
    assertEquals(RESULT_CANCELED, shadowOf(used).resultCode)
  }

  @Test
  fun saveKeepsTypedCredentialForTheSaveScreenOnce() {
    host()
    val uri = started(save(login())[1]).data!!
    val saveId = uri.getQueryParameter("saveId")
    assertEquals("meldazo://autofill-save?saveId=$saveId", uri.toString())
    // The login comes back trimmed to "bob", while the password keeps its inner space. With no web
    // domain, domain and scheme are empty. A second take returns null.
    assertEquals(mapOf("login" to "bob", "password" to "p w") + context("com.other", "", "", false), call("takePendingSave", saveId))
    assertNull(call("takePendingSave", saveId))
    // With two password fields, the new-password field supplies the saved password.
    val changed = started(save(login("com.other", node(4, hints = "new-password", value = "new")))[1]).data!!
    assertEquals("new", (call("takePendingSave", changed.getQueryParameter("saveId")) as Map<*, *>)["password"])
    // A screen without a password field, or the app's own screen, saves nothing.
    assertEquals(listOf("onSuccess", null), save(structure("com.other", node(2, hints = "username", value = "bob"))))
    assertEquals(listOf("onSuccess", null), save(login("com.meldazo.app")))
  }

  @Test
  fun browserUrlBarDomainIsDroppedForUnlistedSigner() {
    host()
    install("com.android.chrome")
    val bar = node(res = "com.android.chrome:id/url_bar", text = "https://login.example.com/in")
    // A listed browser installed with an unlisted signer has its URL bar host dropped from the
    // session, yet the match context still marks it as a known browser.
    val id = unlock(login("com.android.chrome", bar)).getStringExtra(AutofillAuthenticationActivity.EXTRA_SESSION_ID)!!
    assertNull(AutofillSessionStore.peek(id)!!.webDomain)
    assertEquals(context("com.android.chrome", "", "", true), call("getAutofillMatchContext", id))
    // A node's own web domain is kept for the same unverified browser, because it does not come
    // from the URL bar.
    val own = unlock(login("com.android.chrome", bar, node(domain = "example.org"))).getStringExtra(AutofillAuthenticationActivity.EXTRA_SESSION_ID)!!
    assertEquals("example.org", AutofillSessionStore.peek(own)!!.webDomain)
  }

  @Test
  fun moduleBasics() {
    val activity = host()
    assertEquals("en-US", call("getSystemLocale"))
    // Renders the dataset's label to read which language it currently uses.
    val label = { (response(login()).datasets!![0].getFieldPresentation(0)!!.apply(app, FrameLayout(app)) as TextView).text }
    call("setAppLanguage", "ru")
    assertEquals("Johan: войти из Хранилища", label())
    call("setAppLanguage", "system")
    assertEquals("Johan: sign in from Vault", label())
    // A language the module does not support throws a CodedException.
    assertThrows(CodedException::class.java) { call("setAppLanguage", "de") }
    assertEquals(true, call("isAutofillSupported"))
    assertEquals(false, call("isAutofillEnabled"))
    call("openAutofillSettings")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, intent.action)
    assertEquals("package:com.meldazo.app", intent.dataString)
    call("returnToCallingApp")
    assertTrue(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun parserRulesForHintsInputTypesAndHtml() {
    // Usernames 1–4 come from a hint matched regardless of case, the web email variation, html
    // type=email, and an autocomplete token that follows a section token. The node without an id
    // is ignored. Passwords 5–9 come from a hint, the number password variation, the
    // visible-password variation, html type=password and autocomplete. Node 10 pairs the number
    // class with a text variation and matches neither.
    val s = structure("p", node(kids = arrayOf(
      node(1, hints = "emailAddress"), node(2, input = TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS),
      node(3, html = "type=email"), node(4, html = "autocomplete=section-a username"), node(hints = "password"),
      node(5, hints = "current-password"), node(6, input = TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD),
      node(7, input = TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_VISIBLE_PASSWORD), node(8, html = "type=password"),
      node(9, html = "autocomplete=new-password"), node(10, input = TYPE_CLASS_NUMBER or TYPE_TEXT_VARIATION_PASSWORD),
    )))
    val r = AutofillStructureParser.parse(s)
    assertEquals((1..4).map { AutofillId(it) }, r.usernameIds)
    assertEquals((5..9).map { AutofillId(it) }, r.passwordIds)
    assertEquals(listOf(null, "", false), listOf(r.webDomain, r.webScheme, r.domainFromUrlBar))
  }

  @Test
  fun parserUsernameFallbackUrlBarAndTextValues() {
    // Text field 1, its child 2, then password 3: with no username hint, the fallback picks 2. The
    // URL bar has no autofill id, so it is not a field and is absent from textValues. Node 1's
    // autofill value wins over its text.
    val s = structure("com.brave.browser", node(1, value = "v", text = "t", kids = arrayOf(node(2, text = "t2"))),
      node(3, input = pw), node(res = "com.brave.browser:id/url_bar", text = "Login.example.com/a"))
    val r = AutofillStructureParser.parse(s)
    assertEquals(listOf(AutofillId(2)), r.usernameIds)
    assertEquals(listOf("Login.example.com", "", true), listOf(r.webDomain, r.webScheme, r.domainFromUrlBar))
    assertEquals(mapOf(AutofillId(1) to "v", AutofillId(2) to "t2"), AutofillStructureParser.textValues(s))
    // The same view id under an unlisted package is not treated as a URL bar.
    val other = AutofillStructureParser.parse(structure("com.other", node(res = "com.other:id/url_bar", text = "https://a.com")))
    assertEquals(listOf(null, false), listOf(other.webDomain, other.domainFromUrlBar))
  }

  @Test
  fun browserTrustListsKnownBrowsersOnly() {
    install("org.mozilla.firefox")
    install("com.other")
    // An installed listed browser with an unlisted signer is UNVERIFIED, and so is a listed
    // browser that is not installed. An installed unlisted package is NONE.
    assertEquals(UNVERIFIED, BrowserTrust.check(app, "org.mozilla.firefox"))
    assertEquals(UNVERIFIED, BrowserTrust.check(app, "com.brave.browser"))
    assertEquals(NONE, BrowserTrust.check(app, "com.other"))
  }
}
