/*
 * Returns the reflected type Boolean as a zero-argument function.
 */
package expo.modules.scrylightfocus

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ScrylightFocusModuleDefinitionLambda11Inlined3 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
