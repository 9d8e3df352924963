// Stand-in for Expo Modules Core, the host framework that loads this module into an Expo app: the
// registries here serve it only as source for a Gradle and NDK build against React Native, which
// cannot be built or loaded here. It holds what the module calls and what a host needs to drive it.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** A view's event: calling the property sends its payload to the host under the property's name. */
class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (T) -> Unit =
    { payload -> thisRef.appContext.onEvent(thisRef, property.name, payload) }
}
