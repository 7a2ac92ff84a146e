/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: a view event,
 * named after the property that holds it, sent with a map body to the host.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> thisRef.appContext.events(thisRef, property.name, body) }
}
