package expo.modules.scrylightfocus

import android.view.View
import android.view.ViewGroup

/** Pure focus-ownership chain maths over plain Views, testable without inflating anything. */
object FocusChain {
  /** Walk limit — a guard against a corrupted (cyclic) chain. */
  private const val MAX_HOPS = 256

  /** Does [v] hang off [root] through real parent/child links? */
  fun inWindow(v: View?, root: View): Boolean {
    if (v == null || !v.isAttachedToWindow) return false
    var cur: View? = v
    var hops = 0
    while (cur != null && cur !== root) {
      val p = cur.parent as? ViewGroup ?: return false
      // The parent pointer is not enough on its own; the parent must also still list this child.
      if (p.indexOfChild(cur) < 0) return false
      cur = p
      // Past MAX_HOPS the view counts as outside the window instead of walking on.
      if (++hops > MAX_HOPS) return false
    }
    return cur === root
  }

  /** Walk the `focusedChild` chain to the first broken claim and drop it. Returns
   *  "cut" (the claimed child has another parent), "leaving" (it is no longer among the
   *  group's children), or null when the chain is intact. */
  fun mend(root: View): String? {
    var node: View? = root
    var hops = 0
    // A chain longer than MAX_HOPS also returns null, so it is treated as intact.
    while (hops++ < MAX_HOPS) {
      val vg = node as? ViewGroup ?: return null
      val fc = vg.focusedChild ?: return null
      val cut = fc.parent !== vg
      if (cut || vg.indexOfChild(fc) < 0) {
        // Only the first broken claim is dropped. Links deeper in the chain are left for a later
        // call.
        vg.clearChildFocus(fc)
        return if (cut) "cut" else "leaving"
      }
      node = fc
    }
    return null
  }
}
