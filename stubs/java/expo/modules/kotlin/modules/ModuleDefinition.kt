// Stand-in for Expo's module definition DSL, with the calls the app's modules make. Arguments
// arrive as JavaScript sends them (numbers as Double) and are converted to the declared types.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.view.View
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

typealias ModuleDefinitionData = ModuleDefinitionBuilder

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block)

class FunctionDefinition(
  val async: Boolean,
  /** The body settles the promise itself (a trailing Promise argument). */
  val promiseStyle: Boolean,
  val body: (List<Any?>, Promise) -> Any?,
)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** Converts a JavaScript value to the Kotlin type a function declares. */
fun convertArgument(value: Any?, type: KClass<*>?): Any? =
  if (value !is Number) {
    value
  } else {
    when (type) {
      Int::class -> value.toInt()
      Long::class -> value.toLong()
      Double::class -> value.toDouble()
      Float::class -> value.toFloat()
      else -> value
    }
  }

inline fun <reified T> argument(args: List<Any?>, index: Int, promise: Promise?): T {
  val type = typeOf<T>().classifier as? KClass<*>
  return (if (type == Promise::class) promise else convertArgument(args.getOrNull(index), type)) as T
}

inline fun <reified T> isPromise(): Boolean = typeOf<T>().classifier == Promise::class

open class ObjectDefinitionBuilder {
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val eventNames = LinkedHashSet<String>()

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun sync(name: String, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(false, false) { args, _ -> body(args) }
  }

  fun async(name: String, promiseStyle: Boolean, body: (List<Any?>, Promise) -> Any?) {
    functions[name] = FunctionDefinition(true, promiseStyle, body)
  }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) = sync(name) { body() }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    sync(name) { a -> body(argument(a, 0, null)) }

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    sync(name) { a -> body(argument(a, 0, null), argument(a, 1, null)) }

  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    sync(name) { a -> body(argument(a, 0, null), argument(a, 1, null), argument(a, 2, null)) }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = async(name, false) { _, _ -> body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    async(name, isPromise<P0>()) { a, p -> body(argument(a, 0, p)) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    async(name, isPromise<P1>()) { a, p -> body(argument(a, 0, p), argument(a, 1, p)) }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    async(name, isPromise<P2>()) { a, p -> body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p)) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = async(name, isPromise<P3>()) { a, p ->
    body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p), argument(a, 3, p))
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = async(name, isPromise<P4>()) { a, p ->
    body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p), argument(a, 3, p), argument(a, 4, p))
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = async(name, isPromise<P5>()) { a, p ->
    body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p), argument(a, 3, p), argument(a, 4, p), argument(a, 5, p))
  }

  inline fun <reified P0> AsyncFunctionWithPromise(name: String, crossinline body: (P0, Promise) -> Unit) =
    async(name, true) { a, p -> body(argument(a, 0, p), p) }
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) : ObjectDefinitionBuilder() {
  val props = LinkedHashMap<String, (View, Any?) -> Unit>()

  inline fun <reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    props[name] = { view, value -> body(view as T, argument(listOf(value), 0, null)) }
  }
}

class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  var name: String = ""
  var constants: Map<String, Any?> = emptyMap()
  val onCreate = ArrayList<() -> Unit>()
  val onDestroy = ArrayList<() -> Unit>()
  val onActivityResult = ArrayList<(Activity, OnActivityResultPayload) -> Unit>()
  val onActivityDestroys = ArrayList<() -> Unit>()
  var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    constants = mapOf(*pairs)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    onActivityDestroys += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }
}
