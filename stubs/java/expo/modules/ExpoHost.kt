// Stand-in for the Expo host's module registry and the JavaScript side of the bridge. The React
// Native/Expo runtime is not rebuilt: this creates the modules the app registers, runs their
// lifecycle, and offers one public way to do what JavaScript does with them.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.modules.ViewDefinitionBuilder
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ExpoHost {
  class Event(val module: String, val name: String, val body: Map<String, Any?>?)

  class ViewEvent(val view: View, val name: String, val body: Map<String, Any?>?)

  /** A JavaScript promise: settles once, with a value or a CodedException. */
  class HostPromise : Promise {
    private val latch = CountDownLatch(1)
    @Volatile var settled = false
      private set
    @Volatile var value: Any? = null
      private set
    @Volatile var error: CodedException? = null
      private set

    @Synchronized
    override fun resolve(value: Any?) {
      if (settled) return
      this.value = value
      settled = true
      latch.countDown()
    }

    @Synchronized
    override fun reject(exception: CodedException) {
      if (settled) return
      error = exception
      settled = true
      latch.countDown()
    }

    /** The value, or the rejection thrown; fails when still pending after [timeoutMs]. */
    fun await(timeoutMs: Long = 0): Any? {
      if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) throw IllegalStateException("promise pending")
      error?.let { throw it }
      return value
    }
  }

  private class Holder(val module: Module, val definition: ModuleDefinitionData)

  private val holders = LinkedHashMap<String, Holder>()
  private val views = WeakHashMap<View, ViewDefinitionBuilder<*>>()
  val events = CopyOnWriteArrayList<Event>()
  val viewEvents = CopyOnWriteArrayList<ViewEvent>()

  /** The JavaScript component the host renders in the activity. */
  @Volatile var mainComponentName: String? = null
    private set

  /** The activity the modules see as current; null once it is destroyed. */
  @Volatile var currentActivity: Activity? = null

  val moduleNames: List<String>
    get() = holders.keys.toList()

  fun module(name: String): Module = holder(name).module

  /** Creates the modules the application registers, as the host does when the activity starts. */
  fun start(activity: Activity, mainComponentName: String?) {
    tearDown()
    this.mainComponentName = mainComponentName
    currentActivity = activity
    val application = activity.application
    val appContext = AppContext(application) { currentActivity }
    val classes = (application as? ModulesProvider)?.getModulesList().orEmpty()
    for (type in classes) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      val definition = module.definition()
      module.eventSink = { name, body ->
        if (name in definition.eventNames) events += Event(definition.name, name, body)
      }
      holders[definition.name] = Holder(module, definition)
    }
    holders.values.forEach { holder -> holder.definition.onCreate.forEach { it() } }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    holders.values.forEach { holder -> holder.definition.onActivityResult.forEach { it(activity, payload) } }
  }

  fun onActivityDestroyed(activity: Activity) {
    if (currentActivity !== activity) return
    holders.values.forEach { holder -> holder.definition.onActivityDestroys.forEach { it() } }
    currentActivity = null
  }

  /** Tears the modules down (OnDestroy) and forgets them and their events. */
  fun tearDown() {
    holders.values.forEach { holder -> holder.definition.onDestroy.forEach { it() } }
    holders.clear()
    views.clear()
    events.clear()
    viewEvents.clear()
  }

  fun constants(module: String): Map<String, Any?> = holder(module).definition.constants

  /**
   * Calls a module function as JavaScript does and returns its result; an async function's
   * promise must have settled by then (use [callAsync] for one that settles later).
   */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    invoke(functionOf(holder(module).definition.functions, module, function), args.toList())

  fun callAsync(module: String, function: String, vararg args: Any?): HostPromise =
    start(functionOf(holder(module).definition.functions, module, function), args.toList())

  /** Creates a module's native view, as React Native does when JavaScript renders it. */
  fun createView(module: String, context: Context = currentActivity ?: error("no activity")): View {
    val definition = holder(module).definition.view ?: error("$module has no view")
    val view = definition.viewClass.java
      .getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, holder(module).module.appContext)
    views[view] = definition
    return view
  }

  fun setProp(view: View, name: String, value: Any?) {
    val setter = viewDefinition(view).props[name] ?: error("no prop $name")
    setter(view, value)
  }

  fun callView(view: View, function: String, vararg args: Any?): Any? =
    invoke(functionOf(viewDefinition(view).functions, "view", function), listOf(view) + args)

  fun dispatchViewEvent(view: View, name: String, body: Map<String, Any?>?) {
    val definition = synchronized(views) { views[view] } ?: return
    if (name in definition.eventNames) viewEvents += ViewEvent(view, name, body)
  }

  private fun holder(name: String): Holder = holders[name] ?: error("no module $name")

  private fun viewDefinition(view: View): ViewDefinitionBuilder<*> = views[view] ?: error("not a host view")

  private fun functionOf(functions: Map<String, FunctionDefinition>, owner: String, name: String) =
    functions[name] ?: error("$owner has no function $name")

  private fun invoke(function: FunctionDefinition, args: List<Any?>): Any? {
    if (function.async) return start(function, args).await()
    try {
      return function.body(args, HostPromise())
    } catch (e: Exception) {
      throw coded(e)
    }
  }

  private fun start(function: FunctionDefinition, args: List<Any?>): HostPromise {
    val promise = HostPromise()
    try {
      val result = function.body(args, promise)
      if (!function.promiseStyle) promise.resolve(result.takeUnless { it == Unit })
    } catch (e: Exception) {
      promise.reject(coded(e))
    }
    return promise
  }

  /** What JavaScript receives for an exception: a CodedException as it is, anything else as ERR_UNEXPECTED. */
  private fun coded(e: Exception): CodedException = e as? CodedException ?: CodedException("ERR_UNEXPECTED", e.message, e)
}
