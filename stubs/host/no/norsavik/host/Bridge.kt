// Stand-in for React Native's bridge, whose JavaScript side cannot run here: the host's part of it.
// It takes the modules from the packages that MainApplication registers, as the bridge does, and
// records the events that they emit to JavaScript.
package no.norsavik.host

import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import java.lang.reflect.Proxy
import no.norsavik.app.MainApplication
import org.robolectric.RuntimeEnvironment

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
