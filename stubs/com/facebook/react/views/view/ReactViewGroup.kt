/*
 * Stand-in for React Native's view group, which cannot run on the JVM: React sizes and places its
 * children itself; isTVFocusGuide marks a TV focus guide.
 */
package com.facebook.react.views.view

import android.content.Context
import android.view.View
import android.view.ViewGroup

open class ReactViewGroup(context: Context) : ViewGroup(context) {
  var isTVFocusGuide = false

  override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h))
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
