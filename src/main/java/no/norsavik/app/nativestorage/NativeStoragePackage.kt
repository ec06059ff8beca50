/*
 * Gives React Native a new NativeStorageModule for the context it is handed, plus an empty
 * view-manager list, so the package adds a native module and registers no views.
 */
package no.norsavik.app.nativestorage

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers only NativeStorageModule and no view managers.
 */
class NativeStoragePackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext) =
        mutableListOf<ViewManager<View, ReactShadowNode<*>>>()

    override fun createNativeModules(reactContext: ReactApplicationContext) =
        mutableListOf(NativeStorageModule(reactContext))
}
