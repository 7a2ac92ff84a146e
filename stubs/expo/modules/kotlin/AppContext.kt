/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: the context a
 * module and its views live in. `events` is where the host receives every module and view event.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.core.interfaces.ActivityProvider

class AppContext(
  val reactContext: Context?,
  val activityProvider: ActivityProvider?,
  val events: (source: Any, name: String, body: Any?) -> Unit = { _, _, _ -> },
) {
  val currentActivity: Activity? get() = activityProvider?.currentActivity
}
