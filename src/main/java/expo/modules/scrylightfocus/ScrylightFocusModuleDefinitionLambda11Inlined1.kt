/*
 * Returns the reflected type Map<String, Any?> as a zero-argument function.
 */
package expo.modules.scrylightfocus

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ScrylightFocusModuleDefinitionLambda11Inlined1 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
