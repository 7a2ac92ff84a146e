package expo.modules.scrylightfocus

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/** A Window.Callback that peeks events, forwards everything to the original.
 *
 *  `first` intercepts BEFORE the original sees the event (true = consumed). `unheard` decides
 *  beforehand whether the event is also handed to `relay` after the original dispatch. `after`
 *  runs after the original processed ARROW key downs, with the key code and the view that was
 *  focused before the dispatch. */
class KeyTap(
  val base: Window.Callback,
  private val feel: NavFeel,
  /** Intercepting tap: runs BEFORE the original; true = consumed. */
  private val first: ((KeyEvent) -> Boolean)? = null,
  /** True = also hand this event to [relay] once the original has dispatched it. */
  private val unheard: ((KeyEvent) -> Boolean)? = null,
  /** Receives the events [unheard] selected, after the original dispatch. */
  private val relay: ((KeyEvent) -> Unit)? = null,
  private val after: ((Int, View?) -> Unit)? = null,
  private val focused: () -> View? = { null },
  /** Focus mender, run before key downs and again after an arrow press the original declined. */
  private val mend: (() -> Unit)? = null,
) : Window.Callback {

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Every event reaches feel first, even those `first` consumes. A throw here never blocks
    // input.
    try { feel.onKey(event) } catch (_: Throwable) {}
    // Mending before `first` lets the taps and the original see a repaired focus chain.
    if (event.action == KeyEvent.ACTION_DOWN) mendNow()

    // Outermost: does the `first` TAP consume this event before anything else?
    try {
      if (first?.invoke(event) == true) {
        // Events consumed by a tap are still reported to feel as dispatched.
        if (event.action == KeyEvent.ACTION_DOWN) feel.dispatched(true)
        return true // never reaches the original
      }
    } catch (_: Throwable) {}

    // The gate is decided before the original runs, because the original may change the state it
    // inspects. A throw means no relay.
    val toRelay = try { unheard?.invoke(event) == true } catch (_: Throwable) { false }
    val track = after != null && event.action == KeyEvent.ACTION_DOWN && isDpad(event.keyCode)
    // Focus is captured now because the original dispatch may move it. `after` needs the earlier
    // view.
    val before = if (track) focusedNow() else null
    // `taken` is the ORIGINAL callback's consumed bit for this same event.
    val taken = base.dispatchKeyEvent(event)
    if (event.action == KeyEvent.ACTION_DOWN) try { feel.dispatched(taken) } catch (_: Throwable) {}
    if (toRelay) try { relay?.invoke(event) } catch (_: Throwable) {}
    // Arrow key downs the original declined get the mender once more.
    if (!taken && event.action == KeyEvent.ACTION_DOWN && isDpad(event.keyCode)) mendNow()
    if (track) try { after?.invoke(event.keyCode, before) } catch (_: Throwable) {}
    // The result is always the original's answer, so the relay and `after` cannot change whether
    // the event counts as consumed.
    return taken
  }

  private fun focusedNow(): View? = try { focused() } catch (_: Throwable) { null }
  private fun mendNow() { try { mend?.invoke() } catch (_: Throwable) {} }

  private fun isDpad(code: Int): Boolean = when (code) {
    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
    else -> false
  }
  // All other callbacks go straight to the original without inspection.
  override fun dispatchGenericMotionEvent(event: MotionEvent?) = base.dispatchGenericMotionEvent(event)
  override fun dispatchKeyShortcutEvent(event: KeyEvent?) = base.dispatchKeyShortcutEvent(event)
  override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?) = base.dispatchPopulateAccessibilityEvent(event)
  override fun dispatchTouchEvent(event: MotionEvent?) = base.dispatchTouchEvent(event)
  override fun dispatchTrackballEvent(event: MotionEvent?) = base.dispatchTrackballEvent(event)
  override fun onActionModeFinished(mode: ActionMode?) = base.onActionModeFinished(mode)
  override fun onActionModeStarted(mode: ActionMode?) = base.onActionModeStarted(mode)
  override fun onAttachedToWindow() = base.onAttachedToWindow()
  override fun onContentChanged() = base.onContentChanged()
  override fun onCreatePanelMenu(featureId: Int, menu: Menu) = base.onCreatePanelMenu(featureId, menu)
  override fun onCreatePanelView(featureId: Int) = base.onCreatePanelView(featureId)
  override fun onDetachedFromWindow() = base.onDetachedFromWindow()
  override fun onMenuItemSelected(featureId: Int, item: MenuItem) = base.onMenuItemSelected(featureId, item)
  override fun onMenuOpened(featureId: Int, menu: Menu) = base.onMenuOpened(featureId, menu)
  override fun onPanelClosed(featureId: Int, menu: Menu) = base.onPanelClosed(featureId, menu)
  override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) = base.onPreparePanel(featureId, view, menu)
  override fun onSearchRequested() = base.onSearchRequested()
  override fun onSearchRequested(searchEvent: SearchEvent?) = base.onSearchRequested(searchEvent)
  override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = base.onWindowAttributesChanged(attrs)
  override fun onWindowFocusChanged(hasFocus: Boolean) = base.onWindowFocusChanged(hasFocus)
  override fun onWindowStartingActionMode(callback: ActionMode.Callback?) = base.onWindowStartingActionMode(callback)
  override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int) = base.onWindowStartingActionMode(callback, type)
}
