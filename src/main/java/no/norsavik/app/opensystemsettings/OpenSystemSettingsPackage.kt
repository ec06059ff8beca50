package no.norsavik.app.opensystemsettings

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes only the native module to React Native; it registers no view managers, so the list is
 * left empty.
 */
class OpenSystemSettingsPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<OpenSystemSettingsModule> {
        return mutableListOf(
                OpenSystemSettingsModule(reactContext)
        )
    }
}
