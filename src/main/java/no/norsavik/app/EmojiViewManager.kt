/*
 * Exposes EmojiTextView to JavaScript as EmojiView, with the emoji shadow node doing the
 * measuring. The text and fontSize props go to both: the shadow node uses them to size the view,
 * and the setters here put the same values on the native view, whose textSize takes sp.
 */
package no.norsavik.app

import androidx.emoji2.widget.EmojiTextView
import com.facebook.react.uimanager.BaseViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class EmojiViewManager : BaseViewManager<EmojiTextView, EmojiCompatReactTextShadowNode>() {
  override fun getName() = "EmojiView"
  override fun getShadowNodeClass() = EmojiCompatReactTextShadowNode::class.java
  override fun createShadowNodeInstance() = EmojiCompatReactTextShadowNode()
  override fun createViewInstance(reactContext: ThemedReactContext) = EmojiTextView(reactContext)

  @ReactProp(name = "text")
  fun setText(view: EmojiTextView, text: String?) {
    view.text = text
  }

  @ReactProp(name = "fontSize", defaultFloat = 8f)
  fun setFontSize(view: EmojiTextView, fontSize: Float) {
    view.textSize = fontSize
  }

  /**
   * Extra data from the shadow node is ignored.
   */
  override fun updateExtraData(root: EmojiTextView, extraData: Any?) = Unit
}
