/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: lets a view take
 * React Native's style props; here the background colour, kept and drawn by React Native's
 * BackgroundStyleApplicator.
 */
package expo.modules.kotlin.views.decorators

import com.facebook.react.uimanager.BackgroundStyleApplicator
import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() {
  Prop("backgroundColor") { view: android.view.View, color: Int? -> BackgroundStyleApplicator.setBackgroundColor(view, color) }
}
