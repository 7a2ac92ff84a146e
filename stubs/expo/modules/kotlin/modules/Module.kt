/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: the base of a
 * native module. The host sets appContext before it reads the definition.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.events(this, name, body)
}
