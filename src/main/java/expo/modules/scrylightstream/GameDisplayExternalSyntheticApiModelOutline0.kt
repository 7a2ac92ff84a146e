/*
 * Declares an empty singleton object with no members or state.
 */
package expo.modules.scrylightstream

object GameDisplayExternalSyntheticApiModelOutline0
