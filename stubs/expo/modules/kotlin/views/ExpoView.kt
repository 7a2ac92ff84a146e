/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: the base of a
 * module's native views.
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
