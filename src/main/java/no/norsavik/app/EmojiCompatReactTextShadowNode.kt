/*
 * Measures a React Native text node after running its text through EmojiCompat, so Yoga sizes the
 * view from emoji-processed text. Props store the raw text and a pixel font size. Before each
 * layout the node checks EmojiCompat's load state: it processes the text now, waits on an init
 * callback, or logs a failure. Processing stores the result and dirties the node. The Yoga measure
 * function then builds a StaticLayout from the processed text with the shared textPaint and
 * reports its width and height.
 */
package no.norsavik.app

import android.content.res.Resources
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.text.Layout
import android.text.Layout.Alignment.ALIGN_NORMAL
import android.text.Layout.BREAK_STRATEGY_SIMPLE
import android.text.Layout.HYPHENATION_FREQUENCY_NORMAL
import android.text.StaticLayout
import android.util.TypedValue
import androidx.annotation.RequiresApi
import androidx.emoji2.text.EmojiCompat
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.yoga.YogaMeasureOutput
import com.facebook.yoga.YogaNode
import kotlin.math.ceil
import timber.log.Timber

class EmojiCompatReactTextShadowNode : LayoutShadowNode() {
  /**
   * Raw text from the prop, kept until EmojiCompat can process it.
   */
  private var preprocessed: CharSequence = ""
  /**
   * Emoji-processed text used for measuring; it stays empty until processText has run.
   */
  private var processedText: CharSequence = ""
  private var fontSize: Float = 0f

  /**
   * When loading finishes later, this processes the stored text and dirties the node so Yoga
   * measures again; on failure it only logs.
   */
  private val initializationCallback = object : EmojiCompat.InitCallback() {
    override fun onInitialized() = with(EmojiCompat.get()) {
      processText(this)
      dirty()
    }
    override fun onFailed(throwable: Throwable?) = reportFailure(throwable)
  }

  init {
    // The width, height and their modes are ignored, so the reported size comes from the text
    // alone.
    setMeasureFunction { node, _, _, _, _ -> onMeasure(node) }
  }

  override fun onBeforeLayout(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {
    super.onBeforeLayout(nativeViewHierarchyOptimizer)
    with(EmojiCompat.get()) {
      // Only the three listed states are handled. While loaded, processing runs on every layout
      // pass, so text set since the last pass is picked up.
      when (loadState) {
        EmojiCompat.LOAD_STATE_LOADING -> registerInitCallback(initializationCallback)
        EmojiCompat.LOAD_STATE_SUCCEEDED -> processText(this)
        EmojiCompat.LOAD_STATE_FAILED -> reportFailure()
      }
    }
  }

  override fun dispose() {
    super.dispose()
    // Removing the callback means a load that finishes after disposal no longer processes or
    // dirties this node.
    EmojiCompat.get().unregisterInitCallback(initializationCallback)
  }

  @ReactProp(name = "text")
  fun setText(text: String?) {
    preprocessed = text.orEmpty()
  }

  @ReactProp(name = "fontSize", defaultFloat = 8f)
  fun setFontSize(fontSize: Float) {
    // Font size arrives in sp; layout measuring works in pixels
    this.fontSize = TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_SP, fontSize, Resources.getSystem().displayMetrics
    )
  }

  private fun onMeasure(@Suppress("UNUSED_PARAMETER") node: YogaNode): Long {
    // textPaint is shared by all nodes, so the size must be set right before each measurement.
    textPaint.textSize = fontSize
    // This is the text's width with no wrapping, rounded up (41.3 px becomes 42), so the layout
    // has room for each line without breaking it.
    val desiredWidth = ceil(Layout.getDesiredWidth(processedText, textPaint)).toInt()
    // Both branches use a line spacing multiplier of 1 and an addition of 0; only the argument
    // order differs between the two helpers.
    val layout = if (SDK_INT >= M) buildLayout(desiredWidth, 0f, 1f)
    else @Suppress("DEPRECATION") instantiateLayout(desiredWidth, 1f, 0f)
    return YogaMeasureOutput.make(layout.width, layout.height)
  }

  @Suppress("DEPRECATION")
  private fun instantiateLayout(desiredWidth: Int, spacingMultiplier: Float, spacingAddition: Float) =
    StaticLayout(
      processedText, textPaint, desiredWidth, ALIGN_NORMAL, spacingMultiplier, spacingAddition, true
    )

  @RequiresApi(M)
  private fun buildLayout(desiredWidth: Int, spacingAddition: Float, spacingMultiplier: Float) =
    StaticLayout.Builder.obtain(processedText, 0, processedText.length, textPaint, desiredWidth)
      .setAlignment(ALIGN_NORMAL)
      .setLineSpacing(spacingAddition, spacingMultiplier)
      .setIncludePad(true)
      .setBreakStrategy(BREAK_STRATEGY_SIMPLE)
      .setHyphenationFrequency(HYPHENATION_FREQUENCY_NORMAL)
      .build()

  private fun processText(emojiCompat: EmojiCompat) {
    // A null result from process becomes empty text.
    processedText = emojiCompat.process(preprocessed) ?: ""
    markUpdated()
    // Yoga keeps a measurement until the node is dirtied, so new text or size is measured again.
    dirty()
  }

  private fun reportFailure(throwable: Throwable? = null) {
    // The cause is wrapped in a new exception, so even a call with no cause (state already failed)
    // logs an exception.
    Timber.tag("EmojiCompat ShadowNode")
      .w(EmojiInitializationException(throwable), "Failed to initialize EmojiCompat")
  }
}
