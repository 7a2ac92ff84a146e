/*
 * Stand-in for Expo's module core (expo-modules-core), which cannot run on the JVM: the package
 * interface through which autolinking hands the app its application lifecycle listeners.
 */
package expo.modules.core.interfaces

import android.app.Activity
import android.app.Application
import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}

interface ActivityProvider {
  val currentActivity: Activity?
}
