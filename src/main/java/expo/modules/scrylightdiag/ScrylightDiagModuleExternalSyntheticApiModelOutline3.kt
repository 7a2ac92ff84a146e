/*
 * Declares an empty internal final class with no members or behavior.
 */
package expo.modules.scrylightdiag

internal final class ScrylightDiagModuleExternalSyntheticApiModelOutline3
