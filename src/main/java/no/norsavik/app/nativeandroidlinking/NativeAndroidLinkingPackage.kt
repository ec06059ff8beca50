/*
 * Registers NativeAndroidLinkingModule with React Native. Each call to createNativeModules builds
 * one new module bound to the given context, and the package supplies no view managers.
 */
package no.norsavik.app.nativeandroidlinking

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class NativeAndroidLinkingPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeAndroidLinkingModule> {
        return mutableListOf(
                NativeAndroidLinkingModule(reactContext)
        )
    }
}
