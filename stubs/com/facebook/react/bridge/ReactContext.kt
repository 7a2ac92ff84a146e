/*
 * Stand-in for React Native's bridge, which cannot run on the JVM: the React context, whose
 * JavaScript modules hand what they are given to `jsCalls`, where the host receives it.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

interface JavaScriptModule

open class ReactContext(base: Context) : ContextWrapper(base) {
  var jsCalls: (method: String, args: List<Any?>) -> Unit = { _, _ -> }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, m, args ->
      jsCalls(m.name, args?.toList().orEmpty())
      null
    })
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putInt(key: String, value: Int) { put(key, value) }
}
