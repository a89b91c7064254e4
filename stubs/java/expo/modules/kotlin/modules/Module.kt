// Stand-in for Expo's Module: the host creates it, gives it an AppContext and reads definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  /** Set by the host; sendEvent hands events to it. */
  internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }
}
