/*
 * Registers the emoji view manager with React Native and sets up EmojiCompat with the bundled
 * emoji font.
 */
package no.norsavik.app

import androidx.emoji2.bundled.BundledEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class EmojiViewPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<out View, out ReactShadowNode<*>>> {
    // This runs when the view managers are created, before any emoji shadow node calls
    // EmojiCompat.get(). Loading starts here and may finish later, which the node's load-state
    // checks allow for.
    EmojiCompat.init(BundledEmojiCompatConfig(reactContext.applicationContext))
    return mutableListOf(EmojiViewManager())
  }

  override fun createNativeModules(reactContext: ReactApplicationContext) =
    mutableListOf<NativeModule>()
}
