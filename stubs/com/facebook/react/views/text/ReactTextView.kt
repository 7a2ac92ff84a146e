/*
 * Stand-in for React Native's text view, which cannot run on the JVM: a TextView that keeps the
 * spanned text React lays out.
 */
package com.facebook.react.views.text

import android.content.Context
import android.text.Spannable
import android.widget.TextView

open class ReactTextView(context: Context) : TextView(context) {
  var spanned: Spannable? = null
    private set

  fun setSpanned(text: Spannable) {
    spanned = text
    setText(text)
  }
}
