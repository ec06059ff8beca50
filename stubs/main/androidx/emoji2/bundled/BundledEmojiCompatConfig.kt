// Stand-in for androidx.emoji2:emoji2-bundled, which no Maven registry serves. The real config
// loads a bundled emoji font with its metadata; this one loads, on a thread of its own like the
// real one, a metadata repository over the system's default typeface, so EmojiCompat reaches its
// loaded state and processes text (leaving the system's own emoji glyphs in place).
package androidx.emoji2.bundled

import android.content.Context
import android.graphics.Typeface
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo

class BundledEmojiCompatConfig(@Suppress("UNUSED_PARAMETER") context: Context) : EmojiCompat.Config(Loader) {
  private object Loader : EmojiCompat.MetadataRepoLoader {
    override fun load(loaderCallback: EmojiCompat.MetadataRepoLoaderCallback) {
      Thread {
        try {
          loaderCallback.onLoaded(MetadataRepo.create(Typeface.DEFAULT))
        } catch (t: Throwable) {
          loaderCallback.onFailed(t)
        }
      }.start()
    }
  }
}
