package expo.modules.scrylightglass

import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.RecordingCanvas
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.lang.reflect.Method
import kotlin.math.ceil
import kotlin.math.min

/**
 * The native glass pane: records whatever is composed behind it into a render node, blurs
 * it there, and fades the pane out with a real alpha mask.
 */
internal class GlassView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

  private var blurRadiusDp = 20f
  private var saturation = 1f
  private var overlay: Int = Color.TRANSPARENT
  private var solidEndDp = 0f
  private var fadeEndDp = 0f

  // Null below API 31; every use skips a null.
  private val backdrop: RenderNode? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) RenderNode("AmpchorGlass") else null
  private var effectKey = ""

  // Scratch matrices reused for every layer of the chain, so refreshing the backdrop does
  // not allocate once per view it walks through.
  private val toLocal = Matrix()
  private val level = Matrix()

  // Reused buffers for the ancestor chain and the drawing order, rebuilt on every refresh.
  private val chain = ArrayList<ViewGroup>(48)
  private val ordered = ArrayList<View>(16)

  // The content behind the glass can change from frame to frame, so the backdrop is
  // re-recorded before every draw.
  private val refresh = ViewTreeObserver.OnPreDrawListener { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) refreshBackdrop(); true }

  private var broken = false

  init {
    // Without this, a view group skips onDraw.
    setWillNotDraw(false)
  }

  fun setBlurRadius(dp: Float) { blurRadiusDp = dp.coerceAtLeast(0f); invalidate() }
  fun setSaturation(value: Float) { saturation = value; invalidate() }
  fun setOverlay(color: Int) { overlay = color; invalidate() }
  fun setSolidEnd(dp: Float) { solidEndDp = dp; applyMask() }
  fun setFadeEnd(dp: Float) { fadeEndDp = dp; applyMask() }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    viewTreeObserver.addOnPreDrawListener(refresh)
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnPreDrawListener(refresh)
    // The recording is dropped while detached. The next pre-draw after attaching records it again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) backdrop?.discardDisplayList()
    super.onDetachedFromWindow()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    applyMask()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) return
    // Restores the clip for whoever draws after this view.
    val mark = canvas.save()
    canvas.clipRect(0, 0, width, height)
    backdrop?.let {
      // A render node is drawn only on a hardware-accelerated canvas. When broken, the backdrop is
      // skipped and only the tint is drawn.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !broken && canvas.isHardwareAccelerated) {
        canvas.drawRenderNode(it)
      }
    }
    if (Color.alpha(overlay) != 0) canvas.drawColor(overlay)
    canvas.restoreToCount(mark)
  }

  private fun refreshBackdrop() {
    val node = backdrop ?: return
    // While any glass is recording, another glass reached in that walk does not start a recording
    // of its own.
    if (broken || recordings > 0 || width <= 0 || height <= 0 || !isShown || !isHardwareAccelerated) return
    record(node)
  }

  private fun record(node: RenderNode) {
    val density = resources.displayMetrics.density
    val radius = blurRadiusDp * density
    // The node reaches past every edge by the blur radius, capped at 48dp, so the blur
    // has content to read from around the pane.
    val reach = ceil(min(radius, 48f * density)).toInt()
    // The negative origin places the recorded content back under the view when onDraw draws the
    // node. The translate by reach inside the recording undoes the offset.
    node.setPosition(-reach, -reach, width + reach, height + reach)

    val key = "$radius|$saturation"
    // The key holds the radius in pixels, so a change of density also rebuilds the effect.
    if (key != effectKey) {
      node.setRenderEffect(effectFor(radius))
      effectKey = key
    }

    val canvas = node.beginRecording(width + reach * 2, height + reach * 2)
    val mark = canvas.save()
    // The counter is shared by every glass and is lowered in finally, so a failed recording cannot
    // leave it raised and stop all glasses from refreshing.
    recordings += 1
    try {
      canvas.translate(reach.toFloat(), reach.toFloat())
      // The backdrop starts opaque black under the content drawn behind the glass.
      canvas.drawColor(Color.BLACK)
      composeBehind(canvas)
    } catch (failure: Throwable) {
      // The pane still draws its tint, so a backdrop that cannot be drawn leaves a plain
      // tinted glass.
      broken = true
      Log.w(TAG, "the backdrop could not be drawn; this glass is a plain tint from here", failure)
    } finally {
      recordings -= 1
      canvas.restoreToCount(mark)
      // endRecording sits in finally because every beginRecording must be closed, even when
      // drawing the content throws.
      node.endRecording()
    }
    // A partly drawn backdrop is dropped rather than shown.
    if (broken) node.discardDisplayList()
  }

  private fun effectFor(radius: Float): RenderEffect? {
    val blur = if (radius > 0f) RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP) else null
    if (saturation == 1f) return blur
    // The saturation filter is applied over the blur, if there is one.
    val filter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(saturation) })
    return if (blur != null) RenderEffect.createColorFilterEffect(filter, blur)
    else RenderEffect.createColorFilterEffect(filter)
  }

  /**
   * Draw every view that lies behind this one into the node, walking from the topmost
   * ancestor down to the glass's own parent.
   */
  private fun composeBehind(canvas: RecordingCanvas) {
    chain.clear()
    var node = parent
    while (node is ViewGroup) {
      chain.add(node)
      node = node.parent
    }
    if (chain.isEmpty()) return

    // Maps the topmost ancestor's coordinates into this glass's.
    toLocal.reset()
    transformMatrixToLocal(toLocal)
    level.reset()
    // Topmost ancestor to screen, then screen to this glass. The result maps the topmost
    // ancestor's coordinates into the glass's.
    chain[chain.size - 1].transformMatrixToGlobal(level)
    level.postConcat(toLocal)

    // The drawing time handed to every child, as the platform passes it.
    val time = drawingTime
    for (index in chain.size - 1 downTo 0) {
      val container = chain[index]
      // The child of this level that leads to the glass; drawing stops there.
      val onPath = if (index == 0) this else chain[index - 1]

      val mark = canvas.save()
      canvas.concat(level)
      drawBackground(container, canvas)
      if (container.clipChildren) canvas.clipRect(0, 0, container.width, container.height)
      canvas.translate(-container.scrollX.toFloat(), -container.scrollY.toFloat())
      drawChildrenBehind(container, onPath, canvas, time)
      canvas.restoreToCount(mark)

      // Moves level into the coordinates of the next level down: the container's scroll,
      // the child's offset, then the child's own matrix.
      level.preTranslate(-container.scrollX.toFloat(), -container.scrollY.toFloat())
      level.preTranslate(onPath.left.toFloat(), onPath.top.toFloat())
      val transform = onPath.matrix
      if (!transform.isIdentity) level.preConcat(transform)
    }
  }

  // Ripple backgrounds are skipped.
  private fun drawBackground(container: ViewGroup, canvas: Canvas) {
    val drawable = container.background ?: return
    if (drawable is RippleDrawable) return
    drawable.draw(canvas)
  }

  private fun drawChildrenBehind(container: ViewGroup, onPath: View, canvas: RecordingCanvas, time: Long) {
    val children = container.childCount
    // The path child is always one of the children, so with one child there is nothing behind the
    // glass.
    if (children <= 1) return
    ordered.clear()
    // Children in the container's drawing order; if any is elevated, they are then sorted
    // by z, keeping that order among equal values.
    var anyElevated = false
    for (index in 0 until children) {
      val drawn = try { container.getChildDrawingOrder(index) } catch (_: Throwable) { index }
      // An out-of-range drawing order falls back to the child's own index.
      val position = if (drawn in 0 until children) drawn else index
      val child = container.getChildAt(position) ?: continue
      if (child.z != 0f) anyElevated = true
      ordered.add(child)
    }
    if (anyElevated) {
      // Insertion sort that moves a child only past strictly greater z, so children with equal z
      // keep their drawing order.
      for (index in 1 until ordered.size) {
        val child = ordered[index]
        var at = index
        while (at > 0 && ordered[at - 1].z > child.z) {
          ordered[at] = ordered[at - 1]
          at -= 1
        }
        ordered[at] = child
      }
    }
    val direct = directDraw(container)
    for (child in ordered) {
      // Children after the path child in drawing order lie in front of the glass, so the walk ends
      // there. At the lowest level the path child is this view, so the glass never draws itself or
      // anything above it.
      if (child === onPath) return
      // An invisible child is still drawn while it has an animation.
      if (child.visibility != VISIBLE && child.animation == null) continue
      if (child.width <= 0 || child.height <= 0) continue
      // Through ViewGroup.drawChild where the container's class allows it, otherwise by hand.
      if (direct != null) {
        direct.invoke(container, canvas, child, time)
      } else {
        drawPlain(child, canvas)
      }
    }
  }

  /**
   * Draws a child by hand: its frame, transform, alpha, clip and scroll, then View.draw.
   */
  private fun drawPlain(child: View, canvas: Canvas) {
    val mark = canvas.save()
    canvas.translate(child.left.toFloat(), child.top.toFloat())
    val transform = child.matrix
    if (!transform.isIdentity) canvas.concat(transform)
    // The child's alpha together with its transition alpha.
    val opacity = child.alpha * child.transitionAlpha
    // A child with a layer type also gets a layer at full opacity. For example, alpha 0.5 becomes
    // 127.
    val faded = opacity < 1f || child.layerType != View.LAYER_TYPE_NONE
    if (faded) {
      canvas.saveLayerAlpha(0f, 0f, child.width.toFloat(), child.height.toFloat(), (opacity * 255f).toInt().coerceIn(0, 255))
    }
    canvas.clipRect(0, 0, child.width, child.height)
    canvas.translate(-child.scrollX.toFloat(), -child.scrollY.toFloat())
    child.draw(canvas)
    canvas.restoreToCount(mark)
  }

  private fun applyMask() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    if (fadeEndDp <= 0f) { setRenderEffect(null); return }

    // A smoothstep fade from opaque at the solid end to clear at the fade end, applied as
    // an alpha mask over the whole view.
    val density = resources.displayMetrics.density
    val fadeEnd = fadeEndDp * density
    // Clamping keeps curve from going negative, so the stop positions never decrease.
    val solidEnd = (solidEndDp * density).coerceIn(0f, fadeEnd)
    val curve = fadeEnd - solidEnd
    val stops = 11
    val xs = FloatArray(stops + 1)
    val colors = IntArray(stops + 1)
    for (stop in 0 until stops) {
      val t = stop.toFloat() / (stops - 1)
      val fade = 1f - t * t * (3f - 2f * t)
      // Example with density 2, solid end 20dp and fade end 60dp: fadeEnd is 120, solidEnd is 40,
      // curve is 80. At t = 0.5, fade is 0.5, x is 0.667 and alpha is 127. Below the fade end,
      // CLAMP keeps alpha at 0.
      xs[stop + 1] = ((solidEnd + t * curve) / fadeEnd).coerceIn(0f, 1f)
      colors[stop + 1] = Color.argb((fade * 255f).toInt().coerceIn(0, 255), 255, 255, 255)
    }
    // The gradient starts fully opaque at the top edge.
    colors[0] = Color.WHITE

    val shader = LinearGradient(0f, 0f, 0f, fadeEnd, colors, xs, Shader.TileMode.CLAMP)
    // DST_IN keeps the view's content scaled by the gradient's alpha.
    val content = RenderEffect.createOffsetEffect(0f, 0f)
    val mask = RenderEffect.createBlendModeEffect(content, RenderEffect.createShaderEffect(shader), BlendMode.DST_IN)
    setRenderEffect(mask)
  }

  private companion object {
    private const val TAG = "AmpchorGlass"

    /**
     * The number of backdrops being recorded; no glass records its own while one is.
     */
    private var recordings = 0

    /**
     * ViewGroup.drawChild, made accessible; null if it cannot be.
     */
    private val drawChild: Method? = try {
      ViewGroup::class.java.getDeclaredMethod(
        "drawChild", Canvas::class.java, View::class.java, java.lang.Long.TYPE).apply { isAccessible = true }
    } catch (_: Throwable) {
      null
    }

    /**
     * Classes declaring drawChild for which ViewGroup.drawChild is called directly.
     */
    private val drawsAtOnce = setOf(
      "android.view.ViewGroup",
      "com.facebook.react.views.view.ReactViewGroup",
      "com.facebook.react.ReactRootView")

    private val directByClass = HashMap<Class<*>, Boolean>()

    /**
     * ViewGroup.drawChild if the class that declares the container's drawChild is one of
     * drawsAtOnce, null otherwise. The answer is cached per class.
     */
    private fun directDraw(container: ViewGroup): Method? {
      val method = drawChild ?: return null
      val cls = container.javaClass
      // A class is looked up once. Later containers of the same class reuse the cached answer.
      return directByClass.getOrPut(cls) { declarer(cls).name in drawsAtOnce }.let { if (it) method else null }
    }

    // The nearest class, from cls up to ViewGroup, that declares drawChild itself.
    private fun declarer(cls: Class<*>): Class<*> {
      var current: Class<*>? = cls
      while (current != null && current != ViewGroup::class.java) {
        try {
          current.getDeclaredMethod("drawChild", Canvas::class.java, View::class.java, Long::class.javaPrimitiveType)
          return current
        } catch (_: NoSuchMethodException) {
          current = current.superclass
        } catch (_: Throwable) {
          // A reflection failure other than a missing method counts the current class as the
          // declarer.
          return current
        }
      }
      // With no subclass declaring drawChild, ViewGroup's own method is the one in use.
      return ViewGroup::class.java
    }
  }
}
