package expo.modules.scrylightstream

import android.app.Application
import com.oney.WebRTCModule.WebRTCModuleOptions
import expo.modules.core.interfaces.ApplicationLifecycleListener

// Installs the lazy WebRTC codec factories at process start, only when neither factory slot has
// already been set.
object GameDecoderInstaller : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    val options = WebRTCModuleOptions.getInstance()
    // Both slots must be empty. If either was set elsewhere, neither is replaced, so existing
    // factories are never mixed with these.
    if (options.videoDecoderFactory == null && options.videoEncoderFactory == null) {
      options.videoEncoderFactory = LazyEncoders
      options.videoDecoderFactory = LazyDecoders
    }
  }
}
