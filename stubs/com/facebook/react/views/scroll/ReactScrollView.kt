/*
 * Stand-in for React Native's scroll views, which cannot run on the JVM: real Android scroll views
 * whose content React sizes and places itself.
 */
package com.facebook.react.views.scroll

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ScrollView

open class ReactScrollView(context: Context) : ScrollView(context) {
  override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h))
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}

open class ReactHorizontalScrollView(context: Context) : HorizontalScrollView(context) {
  override fun onMeasure(w: Int, h: Int) = setMeasuredDimension(View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h))
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
