// Stand-in for Expo's view event dispatcher: a view property whose name is the event's name.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.ExpoHost
import kotlin.reflect.KProperty

class MapEventDispatcher<T : Map<String, Any?>> {
  private var view: View? = null
  private var name: String = ""

  operator fun getValue(thisRef: View, property: KProperty<*>): MapEventDispatcher<T> {
    view = thisRef
    name = property.name
    return this
  }

  operator fun invoke(payload: T) {
    view?.let { ExpoHost.dispatchViewEvent(it, name, payload) }
  }
}
