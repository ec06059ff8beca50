/*
 * Gives React Native a new NativeEsimModule for the context it is handed, plus an empty
 * view-manager list, so the package adds a native module but no views.
 */
package no.norsavik.app.nativeesim

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers only NativeEsimModule and no view managers.
 */
class NativeEsimPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) =
    mutableListOf<ViewManager<View, ReactShadowNode<*>>>()

  override fun createNativeModules(reactContext: ReactApplicationContext) =
    mutableListOf(NativeEsimModule(reactContext))
}
