/*
 * Stand-in for React Native's style types, which cannot run on the JVM.
 */
package com.facebook.react.uimanager.style

enum class LogicalEdge { ALL, TOP, BOTTOM }

enum class BorderRadiusProp { BORDER_RADIUS }
