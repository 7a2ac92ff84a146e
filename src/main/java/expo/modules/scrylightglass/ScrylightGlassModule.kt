/*
 * Registers an Expo native module that exposes GlassView to JavaScript, mapping each incoming prop
 * value straight to a setter on the view instance.
 */
package expo.modules.scrylightglass

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ScrylightGlassModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ScrylightGlass")

        View(GlassView::class) {
            UseCSSProps()

            Prop("blurRadius") { view: GlassView, r: Float -> view.setBlurRadius(r) }
            Prop("saturation") { view: GlassView, s: Float -> view.setSaturation(s) }
            // A null color reaches setOverlay as fully transparent ARGB, so the view never
            // receives null.
            Prop("overlayColor") { view: GlassView, c: android.graphics.Color? ->
                view.setOverlay(c?.toArgb() ?: android.graphics.Color.TRANSPARENT)
            }
            Prop("solidEnd") { view: GlassView, v: Float -> view.setSolidEnd(v) }
            Prop("fadeEnd") { view: GlassView, v: Float -> view.setFadeEnd(v) }
        }
    }
}
