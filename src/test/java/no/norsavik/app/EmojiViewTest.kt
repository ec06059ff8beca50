/*
 * Checks under Robolectric that the EmojiView manager applies its text and fontSize props, and
 * that EmojiCompatReactTextShadowNode measures text only once EmojiCompat has loaded. After
 * loading, the measured size should grow with longer text and a larger font. Each test first
 * clears the process-wide EmojiCompat. It then either waits for the default instance or installs a
 * config whose loader the test drives by hand. A failed load should reach Bugsnag as a warning.
 */
package no.norsavik.app

import android.os.Looper
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import androidx.emoji2.widget.EmojiTextView
import android.graphics.Typeface
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Event
import com.bugsnag.android.Severity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.ReactShadowNodeImpl
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.yoga.YogaMeasureMode
import com.facebook.yoga.YogaMeasureOutput
import com.facebook.yoga.YogaNodeJNIBase
import no.norsavik.host.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Text is measured by Android's real text engine only in native graphics mode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class EmojiViewTest {
  private val bridge = Bridge()

  @Before
  fun forgetEarlierEmojiCompat() {
    // EmojiCompat keeps one instance per process, so a config installed by an earlier test would
    // otherwise still be in place here.
    EmojiCompat.reset(null as EmojiCompat?)
  }

  private fun node(text: String, fontSize: Float) = EmojiCompatReactTextShadowNode().apply {
    setText(text)
    setFontSize(fontSize)
  }

  /** Lays the node out and measures it as Yoga would, giving its width and height. */
  private fun layOut(node: EmojiCompatReactTextShadowNode): Pair<Int, Int> {
    node.onBeforeLayout(NativeViewHierarchyOptimizer(null, null))
    // Robolectric's main looper is paused, so anything that the pre-layout step posts to it runs
    // only here, before the node is measured.
    shadowOf(Looper.getMainLooper()).idle()
    // The Yoga node is a private field of ReactShadowNodeImpl, so it is read by reflection.
    val yoga = ReactShadowNodeImpl::class.java.getDeclaredField("mYogaNode").apply { isAccessible = true }.get(node)
    // With both dimensions UNDEFINED the text takes its natural size; the packed result is then
    // split by YogaMeasureOutput.
    val size = (yoga as YogaNodeJNIBase).measure(0f, YogaMeasureMode.UNDEFINED.intValue(), 0f, YogaMeasureMode.UNDEFINED.intValue())
    return YogaMeasureOutput.getWidth(size).toInt() to YogaMeasureOutput.getHeight(size).toInt()
  }

  @Test
  fun emojiViewShowsItsPropsAndMeasuresItsText() {
    // drop(1) skips the core MainReactPackage, which comes first; single fails the test unless
    // exactly one view manager is named EmojiView.
    val manager = bridge.packages().drop(1).flatMap { it.createViewManagers(bridge.context) }.single { it.name == "EmojiView" } as EmojiViewManager
    val view = manager.createView(1, ThemedReactContext(bridge.context, bridge.app), ReactStylesDiffMap(JavaOnlyMap.of("text", "Hei 👋", "fontSize", 20.0)), null, null)
    assertEquals("Hei 👋", (view as EmojiTextView).text.toString())
    assertEquals(20f, view.textSize, 0f)

    val deadline = System.currentTimeMillis() + 5000
    // Waits up to five seconds for the default EmojiCompat to load, because a node measured before
    // then gives zero width.
    while (EmojiCompat.get().loadState != EmojiCompat.LOAD_STATE_SUCCEEDED && System.currentTimeMillis() < deadline) Thread.sleep(10)
    val (width, height) = layOut(node("Hei 👋", 14f))
    assertTrue(width > 0 && height > 0)
    val (longerWidth, _) = layOut(node("Hei 👋 og ha det", 14f))
    val (largerWidth, largerHeight) = layOut(node("Hei 👋", 28f))
    assertTrue(longerWidth > width)
    assertTrue(largerWidth > width && largerHeight > height)
  }

  @Test
  fun textIsMeasuredOnceEmojiCompatHasLoaded() {
    var loaderCallback: EmojiCompat.MetadataRepoLoaderCallback? = null
    // This loader only captures its callback, so the load stays pending until the test calls
    // onLoaded.
    EmojiCompat.reset(object : EmojiCompat.Config({ loaderCallback = it }) {})
    val node = node("Hei 👋", 14f)
    assertEquals(0, layOut(node).first)

    // A metadata repo over the default typeface completes the pending load, and idling the looper
    // delivers it.
    loaderCallback!!.onLoaded(MetadataRepo.create(Typeface.DEFAULT))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(layOut(node).first > 0)
  }

  @Test
  fun failedLoadIsReportedAsAWarning() {
    val events = mutableListOf<Event>()
    Bugsnag.addOnError { event -> events.add(event); true }
    // This loader fails as soon as loading starts.
    EmojiCompat.reset(object : EmojiCompat.Config({ it.onFailed(IllegalStateException("no font")) }) {})
    layOut(node("Hei 👋", 14f))
    val event = events.single { it.originalError is EmojiInitializationException }
    assertEquals(Severity.WARNING, event.severity)
  }
}
