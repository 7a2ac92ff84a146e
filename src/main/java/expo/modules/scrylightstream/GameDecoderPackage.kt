/*
 * Registers GameDecoderInstaller as an application lifecycle listener so it can set the WebRTC
 * codec factories at process start.
 */
package expo.modules.scrylightstream

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class GameDecoderPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(GameDecoderInstaller)
}
