package expo.modules.scrylightfocus

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import com.facebook.react.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.BackgroundStyleApplicator
import com.facebook.react.uimanager.style.BorderRadiusProp
import com.facebook.react.uimanager.style.LogicalEdge
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.facebook.react.views.scroll.ReactScrollView
import com.facebook.react.views.text.ReactTextView
import com.facebook.react.views.view.ReactViewGroup

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// Scroll animation durations, in ms.
private const val ROW_SCROLL_MS = 300L
private const val CHAINED_SCROLL_MS = 180L
private const val WALL_SCROLL_MS = 380L
private const val TAG = "ScrylightFocus"

class ScrylightFocusModule : Module() {
  private var listener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
  private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
  private var watchedRoot: View? = null
  private var keyTap: KeyTap? = null
  private var tappedWindow: Window? = null
  private var wifiLock: WifiManager.WifiLock? = null
  private var opts = Opts.from(emptyMap())
  private val feel = NavFeel()
  private val mends = AtomicInteger(0)

  /**
   * Plain text keeps only its old colour in plain. Spanned text keeps the spannable, the original
   * span ranges and colours, and the span that was added.
   */
  private class Painted(
    val sp: Spannable?, val spans: List<Triple<Int, Int, Int>>,
    val mine: ForegroundColorSpan?, val plain: Int?
  )

  /**
   * Entries are weak so detached views drop out without an explicit unpaint.
   */
  private val painted = WeakHashMap<TextView, Painted>()

  private fun spannableOf(t: TextView): Spannable? {
    (t as? ReactTextView)?.spanned?.let { return it }
    (t.text as? Spannable)?.let { return it }
    return null
  }

  private fun paintText(t: TextView, color: Int) {
    // A view that is already painted is skipped so the saved originals are never overwritten by
    // the highlight colour.
    if (painted.containsKey(t)) return
    val sp = spannableOf(t)
    if (sp == null) {
      painted[t] = Painted(null, emptyList(), null, t.currentTextColor)
      t.setTextColor(color)
      return
    }
    val fgs = sp.getSpans(0, sp.length, ForegroundColorSpan::class.java)
    val saved = fgs.map { Triple(sp.getSpanStart(it), sp.getSpanEnd(it), it.foregroundColor) }
    // The original colour spans are removed so the single full-length span decides the colour.
    // Their ranges and colours are kept for unpaintText.
    for (fg in fgs) sp.removeSpan(fg)
    val mine = ForegroundColorSpan(color)
    sp.setSpan(mine, 0, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    painted[t] = Painted(sp, saved, mine, null)
    t.text = sp
  }

  private fun unpaintText(t: TextView) {
    val p = painted.remove(t) ?: return
    if (p.plain != null) { t.setTextColor(p.plain); return }
    val sp = p.sp ?: return
    // If the view's text was replaced after painting, the saved spannable is stale. It is left
    // alone so the old text is not written back.
    if (spannableOf(t) !== sp) return
    p.mine?.let { sp.removeSpan(it) }
    for ((s, e, c) in p.spans) {
      // The saved ranges may no longer fit if the spannable shrank, so out-of-range ones are
      // dropped.
      if (s < 0 || e > sp.length || s > e) continue
      sp.setSpan(ForegroundColorSpan(c), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    t.text = sp
  }

  /**
   * Each view has at most one scroll animator.
   */
  private val scrollers = WeakHashMap<View, ValueAnimator>()

  private fun animateScroll(view: View, toX: Int, toY: Int, ms: Long) {
    val prev = scrollers.remove(view)
    // A still-running earlier scroll means keys are arriving fast. The chained scroll is capped at
    // 180 ms so it keeps up.
    val chained = prev?.isRunning == true
    prev?.cancel()
    val fromX = view.scrollX
    val fromY = view.scrollY
    // The earlier animator is cancelled even when no scroll is needed, so an old scroll cannot
    // keep moving the view.
    if (fromX == toX && fromY == toY) return
    feel.scrollAsked()
    val a = ValueAnimator.ofFloat(0f, 1f)
    if (chained) feel.chainedScroll()
    a.duration = if (chained) minOf(ms, CHAINED_SCROLL_MS) else ms
    a.interpolator = DecelerateInterpolator(1.8f)
    var stamp = 0L
    // The listener holds the view weakly, so the map's entry does not keep its own key alive.
    val target = WeakReference(view)
    a.addUpdateListener {
      val now = SystemClock.uptimeMillis()
      // The first frame has no previous stamp, so only later frames report an interval.
      if (stamp != 0L) feel.scrollFrame(now - stamp)
      stamp = now
      val t = it.animatedValue as Float
      target.get()?.scrollTo(
        (fromX + (toX - fromX) * t).roundToInt(),
        (fromY + (toY - fromY) * t).roundToInt()
      )
    }
    scrollers[view] = a
    a.start()
  }

  private class Colors(val background: Int?, val all: Int?, val top: Int?, val bottom: Int?)

  /**
   * A border colour that reads back as opaque black is stored as null, so restoring leaves that
   * edge unset instead of writing explicit black.
   */
  private fun unsetIfDefault(c: Int?): Int? = if (c == Color.BLACK) null else c

  private fun readColors(face: View): Colors = Colors(
    BackgroundStyleApplicator.getBackgroundColor(face),
    unsetIfDefault(BackgroundStyleApplicator.getBorderColor(face, LogicalEdge.ALL)),
    unsetIfDefault(BackgroundStyleApplicator.getBorderColor(face, LogicalEdge.TOP)),
    unsetIfDefault(BackgroundStyleApplicator.getBorderColor(face, LogicalEdge.BOTTOM))
  )

  private fun writeColors(face: View, c: Colors) {
    BackgroundStyleApplicator.setBackgroundColor(face, c.background)
    BackgroundStyleApplicator.setBorderColor(face, LogicalEdge.ALL, c.all)
    BackgroundStyleApplicator.setBorderColor(face, LogicalEdge.TOP, c.top)
    BackgroundStyleApplicator.setBorderColor(face, LogicalEdge.BOTTOM, c.bottom)
    face.invalidate()
  }

  /**
   * Top and bottom borders use the same tints as the drawables' light and shade lines.
   */
  private fun plateColors(o: Opts) = Colors(
    o.frameColor,
    o.frameColor,
    Color.argb(140, 236, 224, 255),
    Color.argb(115, 0, 0, 0)
  )

  private fun lightColors(o: Opts) = Colors(o.lightFill, o.lightFill, o.lightFill, o.lightFill)

  private class Lit(var original: Colors, val guard: ViewTreeObserver.OnPreDrawListener, val observer: ViewTreeObserver)

  private val lit = WeakHashMap<View, Lit>()
  /**
   * A weak set, so lit views that leave the hierarchy are not kept alive.
   */
  private val litViews: MutableSet<View> =
    Collections.newSetFromMap(WeakHashMap())

  private enum class Kind { TILE, CARD, CTL, CTL_FLAT, CTL_LIGHT }

  private class Opts(
    val tile: String, val card: String, val frame: String, val title: String,
    val control: String, val controlFlat: String, val controlFace: String,
    val controlText: String, val controlHide: String, val controlLight: String,
    val row: String, val rowBox: String, val wall: String, val topBar: String,
    val page: String,
    val entry: String,
    val scale: Float,
    val controlScale: Float,
    val liftDp: Float,
    val cardLiftDp: Float,
    val pinTopDp: Float,
    val frameColor: Int, val frameWidthDp: Float,
    val tileRadiusDp: Float, val cardRadiusDp: Float, val elevationDp: Float,
    val controlElevationDp: Float,
    val titleColor: Int,
    val ringColor: Int,
    val lightFill: Int, val lightText: Int,
    val ringEdges: Boolean,
    val ringHairline: Int, val ringInnerLine: Int
  ) {
    companion object {
      private fun str(m: Map<String, Any?>, k: String, d: String): String = (m[k] as? String) ?: d
      private fun num(m: Map<String, Any?>, k: String, d: Float): Float = (m[k] as? Number)?.toFloat() ?: d
      /**
       * An unparseable colour string makes Color.parseColor throw, and the default is used.
       */
      private fun color(m: Map<String, Any?>, k: String, d: Int): Int =
        try { (m[k] as? String)?.let(Color::parseColor) ?: d } catch (_: Throwable) { d }

      private fun flag(m: Map<String, Any?>, k: String, d: Boolean): Boolean =
        (m[k] as? Boolean) ?: d

      /**
       * Missing or wrongly typed keys take the defaults. ringColor falls back to frameColor.
       */
      fun from(m: Map<String, Any?>) = Opts(
        str(m, "tile", "tvtile"), str(m, "card", "tvcard"), str(m, "frame", "tvtileframe"), str(m, "title", "tvtiletitle"),
        str(m, "control", "tvctl"), str(m, "controlFlat", "tvctlflat"), str(m, "controlFace", "tvctlface"),
        str(m, "controlText", "tvctltext"), str(m, "controlHide", "tvctlhide"), str(m, "controlLight", "tvctllight"),
        str(m, "row", "tvrow"), str(m, "rowBox", "tvrowbox"), str(m, "wall", "tvwall"), str(m, "topBar", "tvtopbar"), str(m, "page", "tvpage"),
        str(m, "entry", "tventry"),
        num(m, "scale", 1.08f), num(m, "controlScale", 1.06f), num(m, "liftDp", 10f), num(m, "cardLiftDp", 8f), num(m, "pinTopDp", 74f),
        color(m, "frameColor", 0xFF6A3BE0.toInt()), num(m, "frameWidthDp", 4f),
        num(m, "tileRadiusDp", 14f), num(m, "cardRadiusDp", 12f), num(m, "elevationDp", 12f),
        num(m, "controlElevationDp", 6f), color(m, "titleColor", Color.WHITE),
        color(m, "ringColor", color(m, "frameColor", 0xFF6A3BE0.toInt())),
        color(m, "lightFill", Color.WHITE), color(m, "lightText", 0xFF0B0B0D.toInt()),
        flag(m, "ringEdges", true),
        color(m, "ringHairline", Color.TRANSPARENT), color(m, "ringInnerLine", Color.TRANSPARENT)
      )
    }
  }

  private class PlateDrawable(
    color: Int, private val width: Float, private val radius: Float, private val density: Float,
    private val edges: Boolean = true,
    private val hairline: Int = Color.TRANSPARENT,
    private val innerLine: Int = Color.TRANSPARENT
  ) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
    private val ring = Path()
    /**
     * Extra lines are half a dp wide but never under 1 px.
     */
    private val line = maxOf(1f, density / 2f)
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = hairline; style = Paint.Style.STROKE; strokeWidth = line }
    private val innerStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = innerLine; style = Paint.Style.STROKE; strokeWidth = line }
    private val light = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = Color.argb(140, 236, 224, 255); style = Paint.Style.STROKE; strokeWidth = density
    }
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = Color.argb(115, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = density
    }

    override fun draw(canvas: Canvas) {
      val r = RectF(bounds)
      ring.reset()
      // EVEN_ODD with an outer and an inset round rect fills only a band of width px. At density 2
      // with 4 dp and 14 dp, the band is 8 px wide, with radius 28 px outside and 20 px inside.
      ring.fillType = Path.FillType.EVEN_ODD
      ring.addRoundRect(r, radius, radius, Path.Direction.CW)
      val inner = RectF(r.left + width, r.top + width, r.right - width, r.bottom - width)
      val ir = maxOf(0f, radius - width)
      ring.addRoundRect(inner, ir, ir, Path.Direction.CW)
      canvas.drawPath(ring, fill)
      if (hairline != Color.TRANSPARENT) {
        // Strokes are inset by half their width so they stay inside the bounds.
        val h = line / 2f
        val o = RectF(r.left + h, r.top + h, r.right - h, r.bottom - h)
        canvas.drawRoundRect(o, radius, radius, outline)
      }
      if (innerLine != Color.TRANSPARENT) {
        val i2 = width + line / 2f
        val ist = RectF(r.left + i2, r.top + i2, r.right - i2, r.bottom - i2)
        canvas.drawRoundRect(ist, ir, ir, innerStroke)
      }
      if (!edges) return
      canvas.save()
      // The light and shade lines are clipped to the band and stop one radius short of the
      // corners.
      canvas.clipPath(ring)
      val half = density / 2f
      canvas.drawLine(r.left + radius, r.top + half, r.right - radius, r.top + half, light)
      canvas.drawLine(r.left + radius, r.bottom - half, r.right - radius, r.bottom - half, shade)
      canvas.restore()
    }

    /**
     * Alpha and colour filter affect only the fill, not the strokes.
     */
    override fun setAlpha(a: Int) { fill.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { fill.colorFilter = cf }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * The rounded outline gives the elevation shadow the drawable's shape.
     */
    override fun getOutline(out: Outline) {
      out.setRoundRect(bounds, radius)
      out.setAlpha(1f)
    }
  }

  private class FillDrawable(color: Int, private val radius: Float, private val density: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
    private val shape = Path()
    private val light = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = Color.argb(140, 236, 224, 255); style = Paint.Style.STROKE; strokeWidth = density
    }
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = Color.argb(115, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = density
    }

    override fun draw(canvas: Canvas) {
      val r = RectF(bounds)
      shape.reset()
      shape.addRoundRect(r, radius, radius, Path.Direction.CW)
      canvas.drawPath(shape, fill)
      canvas.save()
      canvas.clipPath(shape)
      val half = density / 2f
      canvas.drawLine(r.left + radius, r.top + half, r.right - radius, r.top + half, light)
      canvas.drawLine(r.left + radius, r.bottom - half, r.right - radius, r.bottom - half, shade)
      canvas.restore()
    }

    override fun setAlpha(a: Int) { fill.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { fill.colorFilter = cf }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getOutline(out: Outline) {
      out.setRoundRect(bounds, radius)
      out.setAlpha(1f)
    }
  }

  private fun lightControl(v: View, o: Opts, d: Float, scaled: Boolean, light: Boolean = false) {
    if (scaled) {
      v.animate().scaleX(o.controlScale).scaleY(o.controlScale)
        .translationY(0f).setDuration(200).setInterpolator(OvershootInterpolator(0.5f)).start()
    }
    // Controls without a tagged face are styled on the view itself.
    val face = findByTag(v, o.controlFace) ?: v
    // Originals are captured only on the first lighting. A second call would otherwise record the
    // lit colours as the originals.
    if (!lit.containsKey(face)) {
      val colors = if (light) lightColors(o) else plateColors(o)
      // Re-applies the lit colours whenever the background is reset while the control stays lit.
      val guard = ViewTreeObserver.OnPreDrawListener {
        val l = lit[face]
        // A background that differs from the lit colour is taken as the new original, so
        // unlighting restores the latest style, not the one seen at focus time.
        if (l != null && BackgroundStyleApplicator.getBackgroundColor(face) != colors.background) {
          l.original = readColors(face)
          writeColors(face, colors)
        }
        true
      }
      // The observer is kept: once the face leaves the window it reports another one.
      val observer = face.viewTreeObserver
      lit[face] = Lit(readColors(face), guard, observer)
      writeColors(face, colors)
      observer.addOnPreDrawListener(guard)
    }
    face.elevation = o.controlElevationDp * d
    // Text switches to lightText when the face is the light fill or the frame colour is bright
    // (luminance above 0.5).
    val dark = light || Color.luminance(o.frameColor) > 0.5f
    (findByTag(v, o.controlText) as? TextView)?.let { paintText(it, if (dark) o.lightText else o.titleColor) }
    findByTag(v, o.controlHide)?.let { it.visibility = View.INVISIBLE }
  }

  private fun unlightControl(v: View, o: Opts) {
    val face = findByTag(v, o.controlFace) ?: v
    // lit is removed before the guard so a pending pre-draw sees no entry and does not repaint the
    // lit colours.
    lit.remove(face)?.let {
      try { it.observer.removeOnPreDrawListener(it.guard) } catch (_: Throwable) {}
      writeColors(face, it.original)
    }
    face.elevation = 0f
    (findByTag(v, o.controlText) as? TextView)?.let { unpaintText(it) }
    findByTag(v, o.controlHide)?.let { it.visibility = View.VISIBLE }
  }

  /**
   * The result is capped at half the shorter side. An 80×40 view caps at 20 px. An unset or
   * unreadable radius falls back to 10 dp.
   */
  private fun radiusOf(face: View, d: Float): Float {
    val cap = minOf(face.width, face.height) / 2f
    val set = try {
      BackgroundStyleApplicator.getBorderRadius(face, BorderRadiusProp.BORDER_RADIUS)
        ?.resolve(minOf(face.width, face.height).toFloat())
    } catch (_: Throwable) { null }
    return minOf(cap, set ?: 10f * d)
  }

  private fun slideRow(v: View, o: Opts) {
    val box = v.parent as? ViewGroup ?: return
    val h = box.parent as? ReactHorizontalScrollView ?: return
    if (tagOf(h) != o.row) return
    val first = box.getChildAt(0) ?: return
    // The focused item is aligned with the row's first child, clamped at 0. An item 600 px right
    // of the first child scrolls to 600.
    animateScroll(h, max(0, v.left - first.left), h.scrollY, ROW_SCROLL_MS)
  }

  private fun anchorWall(v: View, o: Opts) {
    var wall: ReactScrollView? = null
    var wallDp = o.pinTopDp
    var child: View? = null
    var rowDp: Float? = null
    var n: View? = v
    var hops = 0
    while (n != null && wall == null && hops < 40) {
      if (child == null) {
        val t = tagOf(n)
        when {
          t == o.rowBox -> child = n
          // The nearest row box wins. A "rowBox:N" tag supplies that row's own top offset in dp.
          t?.startsWith(o.rowBox + ":") == true -> { rowDp = t.substringAfter(':', "").toFloatOrNull(); child = n }
        }
      }
      if (n is ReactScrollView) {
        val t = tagOf(n)
        if (t != null && (t == o.wall || t.startsWith(o.wall + ":"))) {
          wall = n
          // A "wall:N" tag overrides pinTopDp. A non-numeric suffix falls back to it.
          wallDp = t.substringAfter(':', "").toFloatOrNull() ?: o.pinTopDp
        }
      }
      n = n.parent as? View
      hops++
    }
    val w = wall ?: return
    val content = w.getChildAt(0) as? ViewGroup ?: return
    var dy = 0
    if (child != null) {
      val r = Rect()
      child.getDrawingRect(r)
      content.offsetDescendantRectToMyCoords(child, r)
      // The row is pinned its offset below the wall's top. For example, a row top of 900 px with
      // 74 dp at density 2 gives 900 − 148 = 752. The result is clamped at 0.
      dy = max(0, (r.top - (rowDp ?: wallDp) * density(v)).roundToInt())
    }
    animateScroll(w, w.scrollX, dy, WALL_SCROLL_MS)
  }

  private fun attach() {
    val act = appContext.activityProvider?.currentActivity ?: return
    act.runOnUiThread {
      try {
        val root = act.window?.decorView ?: return@runOnUiThread
        // Attaching again to the same decor view does nothing. A different root is detached first.
        if (listener != null && watchedRoot === root) return@runOnUiThread
        detachOnUi()
        feel.why = { code, taken -> deadPressWhy(root, code, taken) }
        val lis = ViewTreeObserver.OnGlobalFocusChangeListener { old, new -> feel.onFocusMoved(); onFocusChanged(old, new) }
        root.viewTreeObserver.addOnGlobalFocusChangeListener(lis)
        listener = lis
        val pre = ViewTreeObserver.OnPreDrawListener { lightUnannouncedFocus(root); true }
        root.viewTreeObserver.addOnPreDrawListener(pre)
        preDrawListener = pre
        watchedRoot = root
        val win = act.window
        val prior = win?.callback
        // The window callback is wrapped only if it is not already a KeyTap, so repeated attaches
        // never nest wrappers.
        if (win != null && prior != null && prior !is KeyTap) {
          val tap = KeyTap(
            prior, feel, { e -> firstKey(root, e) },
            { e -> mediaKeyUnheard(root, e) },
            { relayMediaKey(it) },
            { code, before -> root.post { afterKey(root, code, before) } },
            { root.findFocus() },
            { mendFocus(root) }
          )
          win.callback = tap
          keyTap = tap
          tappedWindow = win
        }
        // The view that already has focus gets no focus-change event, so it is lit here.
        root.findFocus()?.let { onFocusChanged(null, it) }
      } catch (_: Throwable) {
        listener = null
        watchedRoot = null
      }
    }
  }

  private fun setWifiPerf(on: Boolean) {
    try {
      if (on) {
        // The lock is not reference-counted, so one release undoes any number of acquires. An
        // already held lock returns early.
        if (wifiLock?.isHeld == true) return
        val ctx = appContext.reactContext?.applicationContext ?: return
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        // API 29 and later use the low-latency mode, and earlier versions use high-perf.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
          @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }
        val lock = wifiLock ?: wm.createWifiLock(mode, "ampchor-tv").also {
          it.setReferenceCounted(false)
          wifiLock = it
        }
        lock.acquire()
      } else {
        wifiLock?.let { if (it.isHeld) it.release() }
      }
    } catch (_: Throwable) {}
  }

  /**
   * Only the key-up of a named media key counts, and only when nothing in the window has focus.
   */
  private fun mediaKeyUnheard(root: View, e: KeyEvent): Boolean =
    e.action == KeyEvent.ACTION_UP && e.keyCode in MEDIA_KEY_NAMES && root.findFocus() == null

  private fun mendFocus(root: View) {
    val heal = FocusChain.mend(root) ?: return
    mends.incrementAndGet()
    Log.w(TAG, "focus let go of: a view no longer in the window ($heal)")
  }

  @Volatile
  private var padMenuHeld = false

  private fun relayPadMenu() {
    val ctx = appContext.reactContext as? ReactContext ?: return
    val params = Arguments.createMap()
    params.putString("eventType", "gamepadMenu")
    params.putInt("eventKeyAction", KeyEvent.ACTION_UP)
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("onHWKeyEvent", params)
  }

  private fun relayMediaKey(e: KeyEvent) {
    val type = MEDIA_KEY_NAMES[e.keyCode] ?: return
    val ctx = appContext.reactContext as? ReactContext ?: return
    val params = Arguments.createMap()
    params.putString("eventType", type)
    params.putInt("eventKeyAction", KeyEvent.ACTION_UP)
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("onHWKeyEvent", params)
  }

  private fun detachOnUi() {
    val lis = listener ?: return
    try {
      // ViewTreeObserver throws once it is no longer alive, so removal is skipped then.
      watchedRoot?.viewTreeObserver?.takeIf { it.isAlive }?.let {
        it.removeOnGlobalFocusChangeListener(lis)
        preDrawListener?.let { p -> it.removeOnPreDrawListener(p) }
      }
    } catch (_: Throwable) {}
    listener = null
    preDrawListener = null
    watchedRoot = null
    try {
      val w = tappedWindow
      val tap = keyTap
      // The old callback is put back only if ours is still installed. This keeps any wrapper set
      // after ours in place.
      if (w != null && tap != null && w.callback === tap) w.callback = tap.base
    } catch (_: Throwable) {}
    keyTap = null
    tappedWindow = null
  }

  private fun detach() {
    val act = appContext.activityProvider?.currentActivity
    // Without an activity, detachOnUi runs on the calling thread.
    if (act != null) act.runOnUiThread { detachOnUi() } else detachOnUi()
  }

  override fun definition() = ModuleDefinition {
    Name("ScrylightFocus")

    Function("attach") { config: Map<String, Any?> ->
      opts = Opts.from(config)
      attach()
    }

    Function("detach") { detach() }

    Function("wifiPerf") { on: Boolean -> setWifiPerf(on) }

    Function("navStats") { reset: Boolean -> feel.read(reset) }

    Function("focusMends") { reset: Boolean ->
      if (reset) mends.getAndSet(0) else mends.get()
    }

    Function("holdGamepadMenu") { on: Boolean -> padMenuHeld = on }

    OnDestroy {
      detach()
      setWifiPerf(false)
    }
  }

  private fun tagOf(v: View?): String? =
    try { v?.getTag(R.id.view_tag_native_id) as? String } catch (_: Throwable) { null }

  private fun kindOf(v: View, o: Opts): Kind? {
    val t = tagOf(v)
    return when {
      t == o.tile -> Kind.TILE
      t == o.card -> Kind.CARD
      t == o.control -> Kind.CTL
      t == o.controlFlat -> Kind.CTL_FLAT
      t == o.controlLight -> Kind.CTL_LIGHT
      else -> null
    }
  }

  /**
   * This runs before every draw. It unlights views that lost focus without an event and lights a
   * tagged focused view that no event lit.
   */
  private fun lightUnannouncedFocus(root: View) {
    val o = opts
    try {
      val f = root.findFocus()
      if (litViews.isNotEmpty()) {
        // The set is copied because unlight removes from it.
        for (v in litViews.toList()) {
          if (v !== f && !v.isFocused) {
            unlight(v, o)
          }
        }
      }
      if (f != null && f !in litViews && kindOf(f, o) != null) {
        onFocusChanged(null, f)
      }
    } catch (_: Throwable) {}
  }

  private fun onFocusChanged(old: View?, new: View?) {
    val o = opts
    // Each step has its own try, so a failure while unlighting never stops the new view from being
    // lit or scrolled.
    try { if (old != null && kindOf(old, o) != null) unlight(old, o) } catch (_: Throwable) {}
    try {
      for (v in litViews.toList()) {
        if (v !== new && v !== old && !v.isFocused) {
          unlight(v, o)
        }
      }
    } catch (_: Throwable) {}
    new ?: return
    try { kindOf(new, o)?.let { light(new, it, o) } } catch (_: Throwable) {}
    try { slideRow(new, o) } catch (_: Throwable) {}
    try { anchorWall(new, o) } catch (_: Throwable) {}
  }

  private fun density(v: View): Float = v.resources.displayMetrics.density

  private fun upToTopBar(root: View, e: KeyEvent): Boolean {
    if (e.keyCode != KeyEvent.KEYCODE_DPAD_UP || e.action != KeyEvent.ACTION_DOWN) return false
    val o = opts
    val focused = root.findFocus() ?: return false
    if (inTopBar(focused, o)) return false
    var wall: ReactScrollView? = null
    var n: View? = focused.parent as? View
    while (n != null) {
      if (n is ReactScrollView) { wall = n; break }
      n = n.parent as? View
    }
    val w = wall ?: return false
    val r = Rect()
    focused.getDrawingRect(r)
    w.offsetDescendantRectToMyCoords(focused, r)
    if (r.top > w.height) return false
    // The jump to the top bar happens only when nothing above the focused view is focusable inside
    // the wall.
    if (FocusFinder.getInstance().findNextFocus(w, focused, View.FOCUS_UP) != null) return false
    val next = focused.focusSearch(View.FOCUS_UP) ?: return false
    if (next === focused) return false
    if (!inTopBar(next, o)) return false
    // A target inside the wall is an ordinary move, so it is left to the framework.
    if (isInside(next, w)) return false
    val word = openWordFor(next, o)
    // The bar's selected word is preferred over the raw search result. Its failure falls back to
    // the result itself.
    if (word?.requestFocus(View.FOCUS_UP) != true && !next.requestFocus(View.FOCUS_UP)) return false
    // The wall scrolls back to the top so the bar and the page's start are visible together.
    if (w.scrollY > 0) animateScroll(w, w.scrollX, 0, WALL_SCROLL_MS)
    return true
  }

  private fun inTopBar(v: View?, o: Opts): Boolean {
    var n = v
    var hops = 0
    while (n != null && hops < 40) {
      val t = tagOf(n)
      if (t != null && (t == o.topBar || t.startsWith(o.topBar + ":"))) return true
      n = n.parent as? View
      hops++
    }
    return false
  }

  private fun isInside(v: View, ancestor: View?): Boolean {
    var p = v.parent
    while (p != null) {
      if (p === ancestor) return true
      p = p.parent
    }
    return false
  }

  private fun firstKey(root: View, e: KeyEvent): Boolean {
    // While the pad menu is held, START and MODE are consumed on both down and up. The event is
    // relayed only on up.
    if (padMenuHeld && (e.keyCode == KeyEvent.KEYCODE_BUTTON_START || e.keyCode == KeyEvent.KEYCODE_BUTTON_MODE)) {
      if (e.action == KeyEvent.ACTION_UP) relayPadMenu()
      return true
    }
    // Only key-down events are handled here.
    if (e.action != KeyEvent.ACTION_DOWN) return false
    return when (e.keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> upToTopBar(root, e)
      KeyEvent.KEYCODE_DPAD_DOWN -> downIntoPage(root)
      else -> false
    }
  }

  /**
   * The order of attempts is the page's tagged entry, then a directional search from the focused
   * rect, then an entry inside what was found, then the page's first focusable. Each attempt
   * counts only if focus actually moved into the page.
   */
  private fun downIntoPage(root: View): Boolean {
    val o = opts
    val focused = root.findFocus() ?: return false
    val bar = barOf(focused, o) ?: return false
    val page = nearTagged(bar, o.page) as? ViewGroup ?: return false
    if (!page.isShown) return false
    val explicit = findTagged(page, o.entry)
    if (explicit != null && explicit.isShown) {
      val e = firstFocusable(explicit)
      if (e != null && focusInto(root, e, page, focused, View.FOCUS_DOWN)) return true
    }
    var into: View? = null
    try { into = FocusFinder.getInstance().findNextFocusFromRect(page, rectIn(page, focused), View.FOCUS_DOWN) } catch (_: Throwable) {}
    if (into != null) {
      into.requestFocus(View.FOCUS_DOWN)
      if (movedInto(root, page, focused)) return true
      val dive = findTagged(into, o.entry) ?: into
      val f = firstFocusable(dive)
      if (f != null && focusInto(root, f, page, focused, View.FOCUS_DOWN)) return true
    }
    val fb = firstFocusable(page)
    if (fb != null && focusInto(root, fb, page, focused, View.FOCUS_DOWN)) return true
    return false
  }

  private fun afterKey(root: View, code: Int, before: View?) {
    val o = opts
    before ?: return
    if (!FocusChain.inWindow(before, root)) return
    val landed = root.findFocus()
    val dir = when (code) {
      KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
      KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
      KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
      else -> return
    }

    val topBar = barOf(before, o) ?: ancestorTagged(before, o.page)?.let { nearTagged(it, o.topBar) }
    val page = ancestorTagged(before, o.page) ?: topBar?.let { nearTagged(it, o.page) }
    if (topBar == null && page == null) return

    if (landed != null && landed !== before) {
      val landedPage = ancestorTagged(landed, o.page)
      val landedBar = barOf(landed, o)
      // Focus that escaped into a different page or top bar is pulled back to where it was.
      if ((landedPage != null && landedPage !== page) || (landedBar != null && topBar != null && landedBar !== topBar)) {
        before.requestFocus()
        return
      }
    }

    // Moving up into the top bar from outside lands on the bar's selected word, not the nearest
    // one.
    if (dir == View.FOCUS_UP && landed != null && landed !== before
      && (topBar != null && !isInside(before, topBar) && isInside(landed, topBar))
    ) {
      val word = selectedIn(topBar)
      if (word != null && word !== landed) word.requestFocus(View.FOCUS_UP)
      return
    }

    // When an up or down key moved nothing, a TV focus guide found in that direction within this
    // page is entered.
    if ((dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) && (landed == null || landed === before) && page != null) {
      var guide: ReactViewGroup? = null
      try {
        val probe = before.focusSearch(dir)
        if (probe != null) {
          guide = (probe as? ReactViewGroup)?.takeIf { it.isTVFocusGuide }
        }
      } catch (_: Throwable) {}
      val inThisPage = guide != null && !isInside(before, guide) && !inTopBar(guide, o) && isInside(guide, page)
      if (inThisPage) {
        val entry = findTagged(guide, o.entry) ?: guide
        firstFocusable(entry)?.requestFocus(dir)
        return
      }
    }

    try {
      if ((dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) && landed != null && landed !== before) {
        // A correction is counted as a stray vertical move.
        if (nextRowOrBack(root, before, landed, dir, o)) feel.strayVertical()
      }
    } catch (_: Throwable) {}
  }

  private fun nextRowOrBack(root: View, before: View, now: View, dir: Int, o: Opts): Boolean {
    val wall = wallOf(before, o) ?: return false
    val inner = wall.getChildAt(0) as? ViewGroup ?: return false
    val from = outerRowBox(before, wall, o) ?: return false
    val rows = ArrayList<View>()
    collectRowBoxes(inner, o, rows, 0)
    // With fewer than two row boxes there is nothing to jump between.
    if (rows.size < 2) return false
    val fromY = rectIn(inner, from).top

    // Nearest focusable row box beyond the one focus left, in the key's direction.
    var best: View? = null
    var bestY = 0
    for (r in rows) {
      if (r === from || !r.isShown) continue
      val y = rectIn(inner, r).top
      val ahead = if (dir == View.FOCUS_UP) y < fromY else y > fromY
      if (!ahead) continue
      if (best == null || (if (dir == View.FOCUS_UP) y > bestY else y < bestY)) {
        // Rows with no focusable descendant are never chosen as a target.
        if (firstFocusableAny(r) != null) { best = r; bestY = y }
      }
    }
    val target = best ?: return false
    val nowRow = if (isInside(now, wall)) outerRowBox(now, wall, o) else null
    if (nowRow === target) return false
    // A landed row at the same top as the target counts as the right row, so it is not overridden.
    if (nowRow != null && rectIn(inner, nowRow).top == bestY) return false
    val nowY = rectIn(inner, now).top
    val beforeY = rectIn(inner, before).top
    // The landed view is kept only when it lies between where focus started and the nearest row,
    // in the key's direction. Otherwise focus is sent into that row. For DOWN with beforeY 100 and
    // bestY 400: nowY 250 is kept, nowY 700 (a row was skipped) is redirected, and nowY 50 (moved
    // backwards) is redirected.
    val overshot = if (dir == View.FOCUS_UP) nowY < bestY else nowY > bestY
    val nowProgress = if (dir == View.FOCUS_UP) nowY <= beforeY else nowY >= beforeY
    if (!overshot && nowProgress) return false
    return enterRow(root, target, dir)
  }

  private fun wallOf(v: View, o: Opts): ViewGroup? {
    var n = v.parent
    var hops = 0
    while (n is View && hops < 60) {
      if (n is ReactScrollView) {
        val t = tagOf(n)
        if (t != null && (t == o.wall || t.startsWith(o.wall + ":"))) return n
      }
      n = n.parent
      hops++
    }
    return null
  }

  private fun isRowBoxTag(t: String?, o: Opts): Boolean =
    t != null && (t == o.rowBox || t.startsWith(o.rowBox + ":"))

  private fun outerRowBox(v: View, wall: View, o: Opts): View? {
    var best: View? = null
    var n: View? = v
    var hops = 0
    // The walk keeps overwriting best, so the result is the outermost row box below the wall.
    while (n != null && n !== wall && hops < 60) {
      if (isRowBoxTag(tagOf(n), o)) best = n
      n = n.parent as? View
      hops++
    }
    return best
  }

  private fun collectRowBoxes(v: View, o: Opts, out: ArrayList<View>, depth: Int) {
    if (depth > 24 || out.size > 400 || v.visibility != View.VISIBLE) return
    // Descent stops at a row box, so nested row boxes are not listed. Depth is capped at 24, the
    // list at about 400, and invisible subtrees are skipped.
    if (isRowBoxTag(tagOf(v), o)) { out.add(v); return }
    if (v is ViewGroup) for (i in 0 until v.childCount) collectRowBoxes(v.getChildAt(i), o, out, depth + 1)
  }

  private fun firstFocusableAny(v: View): View? {
    fun walk(x: View, depth: Int): View? {
      if (depth > 40 || x.visibility != View.VISIBLE) return null
      if (x.isFocusable && x.width > 0 && x.height > 0) return x
      if (x is ViewGroup && x.descendantFocusability != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
        for (i in 0 until x.childCount) {
          walk(x.getChildAt(i), depth + 1)?.let { return it }
        }
      }
      return null
    }
    return walk(v, 0)
  }

  private fun focusGuideIn(v: View, depth: Int): ReactViewGroup? {
    if (depth > 12 || v.visibility != View.VISIBLE) return null
    if (v is ReactViewGroup && v.isTVFocusGuide) return v
    if (v is ViewGroup) for (i in 0 until v.childCount)
      focusGuideIn(v.getChildAt(i), depth + 1)?.let { return it }
    return null
  }

  private fun focusIsIn(v: View, row: View): Boolean {
    val f = v.findFocus() ?: return false
    return f === row || isInside(f, row)
  }

  /**
   * The row is entered through a focus guide first, then its top-left focusable, then any
   * focusable. An attempt succeeds only if focus really ends inside the row.
   */
  private fun enterRow(root: View, row: View, dir: Int): Boolean {
    focusGuideIn(row, 0)?.let { guide ->
      guide.requestFocus(dir)
      if (focusIsIn(root, row)) return true
    }
    var target = firstFocusable(row)
    if (target == null) target = firstFocusableAny(row)
    if (target != null) {
      target.requestFocus(dir)
      if (focusIsIn(root, row)) return true
    }
    return false
  }

  private fun barOf(v: View, o: Opts): View? = ancestorTagged(v, o.topBar)

  private fun ancestorTagged(v: View?, tag: String): View? {
    var n = v
    var hops = 0
    while (n != null && hops < 60) {
      if (tagOf(n) == tag) return n
      n = n.parent as? View
      hops++
    }
    return null
  }

  /**
   * Siblings are searched outward one ancestor at a time, skipping the branch just left. Only
   * shown matches are returned.
   */
  private fun nearTagged(from: View, tag: String): View? {
    var scope: ViewGroup? = from.parent as? ViewGroup
    var child: View = from
    var hops = 0
    while (scope != null && hops < 30) {
      for (i in 0 until scope.childCount) {
        val sib = scope.getChildAt(i)
        if (sib === child) continue
        findTagged(sib, tag)?.let { if (it.isShown) return it }
      }
      child = scope
      scope = scope.parent as? ViewGroup
      hops++
    }
    return null
  }

  /**
   * Only visible groups are descended into, but the view passed in may match even if hidden.
   */
  private fun findTagged(v: View, tag: String, depth: Int = 0): View? {
    if (depth > 40) return null
    if (tagOf(v) == tag) return v
    if (v is ViewGroup && v.visibility == View.VISIBLE) {
      for (i in 0 until v.childCount) findTagged(v.getChildAt(i), tag, depth + 1)?.let { return it }
    }
    return null
  }

  private fun selectedIn(bar: View): View? {
    fun walk(x: View, depth: Int): View? {
      if (depth > 30) return null
      if (x.visibility != View.VISIBLE) return null
      if (x.isFocusable && x.isSelected && x.isShown) return x
      if (x is ViewGroup) for (i in 0 until x.childCount) {
        walk(x.getChildAt(i), depth + 1)?.let { return it }
      }
      return null
    }
    return walk(bar, 0)
  }

  private fun openWordFor(next: View, o: Opts): View? {
    val wb = barOf(next, o)
      ?: (ancestorTagged(next, o.page)?.let { nearTagged(it, o.topBar) } ?: nearTagged(next, o.topBar))
    return wb?.let { selectedIn(it) }
  }

  private fun firstFocusable(v: View): View? {
    var best: View? = null
    var bestTop = Int.MAX_VALUE
    var bestLeft = Int.MAX_VALUE
    var visited = 0
    val loc = IntArray(2)
    val r = Rect()
    // The band is 8 dp. At density 2 it is 16 px, so a view 10 px lower but further left still
    // wins.
    val band = 8f * density(v)
    // Picks the top-most visible focusable, breaking near-ties within the band by the left-most one.
    fun walk(x: View, depth: Int) {
      if (depth > 40 || visited > 4000 || x.visibility != View.VISIBLE) return
      visited++
      val candidate = x.isFocusable && x.width > 0 && x.height > 0 && x.getGlobalVisibleRect(r)
      if (candidate) {
        x.getLocationInWindow(loc)
        val y = loc[1]
        val left = loc[0]
        if (best == null || y < bestTop - band || (abs(y - bestTop) <= band && left < bestLeft)) {
          best = x
          bestTop = y
          bestLeft = left
        }
        // A focusable view ends the descent, so focusable children of a focusable parent are never
        // picked.
        return
      }
      if (x is ViewGroup && x.descendantFocusability != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
        for (i in 0 until x.childCount) walk(x.getChildAt(i), depth + 1)
      }
    }
    walk(v, 0)
    return best
  }

  /**
   * Both positions are in window coordinates, so the result is v's offset from page, including any
   * scroll between them.
   */
  private fun rectIn(page: View, v: View): Rect {
    val a = IntArray(2)
    val b = IntArray(2)
    page.getLocationInWindow(a)
    v.getLocationInWindow(b)
    val x = b[0] - a[0]
    val y = b[1] - a[1]
    return Rect(x, y, x + v.width, y + v.height)
  }

  private fun movedInto(root: View, page: View, from: View): Boolean {
    val new = root.findFocus() ?: return false
    return new !== from && isInside(new, page)
  }

  private fun focusInto(root: View, target: View, page: View, from: View, dir: Int): Boolean {
    target.requestFocus(dir)
    return movedInto(root, page, from)
  }

  private fun light(v: View, kind: Kind, o: Opts) {
    litViews.add(v)
    val d = density(v)
    when (kind) {
      Kind.CTL, Kind.CTL_FLAT, Kind.CTL_LIGHT -> {
        lightControl(v, o, d, kind != Kind.CTL_FLAT, kind == Kind.CTL_LIGHT)
      }
      else -> {
        val lift = if (kind == Kind.CARD) o.cardLiftDp else o.liftDp
        // The running animation is cancelled so the lift starts from the current scale and offset.
        v.animate().cancel()
        v.animate()
          .scaleX(o.scale)
          .scaleY(o.scale)
          .translationY(-lift * d)
          .setDuration(220)
          .setInterpolator(OvershootInterpolator(0.6f))
          .start()

        findByTag(v, o.frame)?.let {
          val rDp = if (kind == Kind.CARD) o.cardRadiusDp else o.tileRadiusDp
          it.foreground = PlateDrawable(o.ringColor, o.frameWidthDp * d, rDp * d, d, o.ringEdges, o.ringHairline, o.ringInnerLine)
          it.elevation = o.elevationDp * d
        }

        (findByTag(v, o.title) as? TextView)?.let { paintText(it, o.titleColor) }
      }
    }
  }

  private fun unlight(v: View, o: Opts) {
    litViews.remove(v)
    v.animate().cancel()
    v.animate()
      .scaleX(1f)
      .scaleY(1f)
      .translationY(0f)
      .setDuration(180)
      .setInterpolator(DecelerateInterpolator())
      .start()

    // The kind is read again from the current tag, so the view is restored according to its tag
    // now.
    when (kindOf(v, o)) {
      Kind.CTL, Kind.CTL_FLAT, Kind.CTL_LIGHT -> unlightControl(v, o)
      else -> {
        findByTag(v, o.frame)?.let {
          it.foreground = null
          it.elevation = 0f
        }
        (findByTag(v, o.title) as? TextView)?.let { unpaintText(it) }
      }
    }
  }

  private fun findByTag(root: View, tag: String, depth: Int = 0): View? {
    // The search is limited to 8 levels below the lit view.
    if (depth > 8) return null
    if (tagOf(root) == tag) return root
    if (root is ViewGroup) {
      for (i in 0 until root.childCount) {
        val hit = findByTag(root.getChildAt(i), tag, depth + 1)
        if (hit != null) return hit
      }
    }
    return null
  }
}
