package no.norsavik.app

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment

/**
 * The host's part of React Native's bridge: the packages that MainApplication registers, and a
 * JavaScript side that records the events the modules emit.
 */
class Bridge {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val events = mutableListOf<Pair<String, Any?>>()

  val context = object : BridgeReactContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
        events.add(args[0] as String to args[1])
        null
      } as T
  }

  @Suppress("UNCHECKED_CAST")
  fun packages() = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

  /** The module that JavaScript reaches by this name; the core package's own modules are left out. */
  fun module(name: String): NativeModule =
    packages().drop(1).flatMap { it.createNativeModules(context) }.single { it.name == name }
}

/** A promise as the bridge makes it, recording how it settled. */
class RecordingPromise {
  var resolved: Any? = null
  var rejection: ReadableMap? = null
  var settled = 0
  val promise = PromiseImpl({ args -> resolved = args[0]; settled++ }, { args -> rejection = args[0] as ReadableMap; settled++ })
}
