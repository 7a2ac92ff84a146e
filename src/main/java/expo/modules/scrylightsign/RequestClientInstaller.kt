package expo.modules.scrylightsign

import android.app.Application
import com.facebook.react.modules.network.OkHttpClientProvider
import expo.modules.core.interfaces.ApplicationLifecycleListener
import okhttp3.Dispatcher

// Installs an OkHttp client factory whose clients allow PER_HOST concurrent requests per host;
// `made` counts the clients created through it.
object RequestClientInstaller : ApplicationLifecycleListener {
  const val PER_HOST = 12

  @Volatile var made = 0
    private set

  override fun onCreate(application: Application) {
    val appContext = application.applicationContext
    // Every client the factory builds gets its own dispatcher. Clients made before this call keep
    // their earlier settings.
    OkHttpClientProvider.setOkHttpClientFactory {
      // The lock makes the increment atomic when clients are built on several threads.
      synchronized(this) { made += 1 }
      OkHttpClientProvider.createClientBuilder(appContext).dispatcher(dispatcher()).build()
    }
  }

  /**
   * A fresh Dispatcher on each call, so clients never share a queue or per-host limit.
   */
  fun dispatcher(): Dispatcher = Dispatcher().apply { maxRequestsPerHost = PER_HOST }
}
