/*
 * Holds file-level constants: three scroll animation durations in milliseconds and a tag string.
 */
@file:JvmName("ScrylightFocusModuleKt")

package expo.modules.scrylightfocus

// Scroll animation durations, in ms.
private const val ROW_SCROLL_MS = 300L
private const val CHAINED_SCROLL_MS = 180L
private const val WALL_SCROLL_MS = 380L
private const val TAG = "ScrylightFocus"
