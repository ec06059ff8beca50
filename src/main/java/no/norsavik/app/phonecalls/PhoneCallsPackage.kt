/*
 * Registers PhoneCallsModule with React Native, creating a new module instance for each context it
 * is given.
 */
package no.norsavik.app.phonecalls

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * React Native package for Phone Calls module
 */
class PhoneCallsPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return mutableListOf(PhoneCallsModule(reactContext))
    }

    /**
     * Returns an empty list because the module exposes only methods and events, not views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }
}
