package expo.modules.scrylightfocus

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView

/** Why a d-pad press went nowhere: "lost", "taken", "stuck", "edge" or "ahead". */
fun deadPressWhy(root: View, keyCode: Int, taken: Boolean): String {
  val focused = root.findFocus() ?: return NavFeel.DEAD_LOST
  // A focused view that is no longer attached counts as lost, even when the press was taken.
  if (!focused.isAttachedToWindow) return NavFeel.DEAD_LOST
  if (taken) return NavFeel.DEAD_TAKEN

  val direction = when (keyCode) {
    KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
    KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
    KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
    KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
    else -> return NavFeel.DEAD_STUCK
  }
  // FocusFinder needs a ViewGroup root, so any other root is reported as stuck.
  val group = root as? ViewGroup ?: return NavFeel.DEAD_STUCK

  // A different candidate exists but focus did not move: "stuck". No candidate: a parent
  // that can still scroll that way means more content is "ahead", otherwise it is the edge.
  val seen = try {
    // A search that throws is treated like finding no candidate.
    FocusFinder.getInstance().findNextFocus(group, focused, direction)
  } catch (_: Throwable) { null }
  // A result equal to the focused view itself is no real candidate, so it counts as an edge.
  if (seen === focused) return NavFeel.DEAD_EDGE
  if (seen != null) return NavFeel.DEAD_STUCK
  if (scrollsOnThatWay(focused, direction)) return NavFeel.DEAD_AHEAD
  return NavFeel.DEAD_EDGE
}

private fun scrollsOnThatWay(v: View, direction: Int): Boolean {
  val span = if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) v.height else v.width
  // Half the focused view's size along the press axis. For example, a 300 px tall view needs a
  // parent with more than 150 px left to scroll up or down.
  val slack = span / 2
  var p = v.parent
  while (p is View) {
    if (pageLeft(p, direction) > slack) return true
    p = p.parent
  }
  return false
}

/** How far [p] could still scroll, travelling [direction]. ScrollViews are judged by
 *  their actual content overhang; other parents by Android's own scroll query. */
private fun pageLeft(p: View, direction: Int): Int {
  val child = if (p is ViewGroup && p.childCount > 0) p.getChildAt(0) else null
  return when {
    p is ScrollView && child != null -> when (direction) {
      View.FOCUS_UP -> p.scrollY
      // Content left below the viewport. For example, child bottom 2000, padding 0, scrollY 500
      // and height 1000 leave 500 px.
      View.FOCUS_DOWN -> (child.bottom + p.paddingBottom) - (p.scrollY + p.height)
      else -> 0
    }
    p is HorizontalScrollView && child != null -> when (direction) {
      View.FOCUS_LEFT -> p.scrollX
      View.FOCUS_RIGHT -> (child.right + p.paddingRight) - (p.scrollX + p.width)
      else -> 0
    }
    else -> {
      val can = when (direction) {
        View.FOCUS_UP -> p.canScrollVertically(-1)
        View.FOCUS_DOWN -> p.canScrollVertically(1)
        View.FOCUS_LEFT -> p.canScrollHorizontally(-1)
        else -> p.canScrollHorizontally(1)
      }
      // Int.MAX_VALUE makes any scrollable generic parent count as ahead, whatever the slack.
      if (can) Int.MAX_VALUE else 0
    }
  }
}
