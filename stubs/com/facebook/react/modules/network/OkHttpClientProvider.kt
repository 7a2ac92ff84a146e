/*
 * Stand-in for React Native's network module, which cannot run on the JVM: where its networking
 * gets OkHttp clients, from the app's factory when one is set.
 */
package com.facebook.react.modules.network

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

object OkHttpClientProvider {
  @Volatile private var factory: OkHttpClientFactory? = null

  @JvmStatic fun setOkHttpClientFactory(f: OkHttpClientFactory) { factory = f }

  @JvmStatic fun createClient(context: Context): OkHttpClient =
    factory?.createNewNetworkModuleClient() ?: createClientBuilder(context).build()

  // No timeouts, as React Native's fetch has none, and a 10 MB response cache.
  @JvmStatic fun createClientBuilder(context: Context): OkHttpClient.Builder =
    OkHttpClient.Builder()
      .connectTimeout(0, TimeUnit.MILLISECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .writeTimeout(0, TimeUnit.MILLISECONDS)
      .cache(Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024))
}
