// Stand-in for androidx.emoji2:emoji2-views, which no Maven registry serves: a TextView that hands
// its text to the served emoji2-views-helper, as the real view does.
package androidx.emoji2.widget

import android.content.Context
import android.widget.TextView
import androidx.emoji2.viewsintegration.EmojiTextViewHelper

class EmojiTextView(context: Context) : TextView(context) {
  init {
    val helper = EmojiTextViewHelper(this)
    helper.updateTransformationMethod()
    filters = helper.getFilters(filters)
  }
}
