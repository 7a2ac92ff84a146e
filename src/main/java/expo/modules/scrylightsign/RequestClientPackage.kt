/*
 * Registers RequestClientInstaller as an application lifecycle listener, so its onCreate installs
 * the OkHttp client factory at startup.
 */
package expo.modules.scrylightsign

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class RequestClientPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(RequestClientInstaller)
}
