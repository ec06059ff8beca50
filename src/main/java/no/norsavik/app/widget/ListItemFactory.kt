/*
 * Fills the rows of a widget's collection view from a fixed list of subscriptions passed in at
 * construction. The lifecycle callbacks are empty, so the list is never reloaded here. getViewAt
 * builds each row from widget_list_item with a name, an optional emoji, a suffix and a value
 * column. Its strings come from a locale-overridden context. The suffix depends on the shared
 * ViewManager.currentWidth, so that value must be set before rows are built. Row count, ids and
 * the single view type come straight from the list.
 */
package no.norsavik.app.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import no.norsavik.app.R
import no.norsavik.app.widget.models.Subscription
import no.norsavik.app.widget.utilities.Constants
import no.norsavik.app.widget.utilities.Locales

class ListItemFactory(
    private val context: Context,
    private val subscriptionList: ArrayList<Subscription>
) : RemoteViewsService.RemoteViewsFactory {
    override fun onCreate() {}

    override fun onDataSetChanged() {}

    override fun onDestroy() {}

    override fun getCount(): Int {
        return subscriptionList.size
    }

    /**
     * Returns null when the list is empty and also when any step throws, for example when the
     * position is past the end of the list.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        return try {
            if (subscriptionList.size > 0) {
                val remoteViews = RemoteViews(
                    context.packageName,
                    R.layout.widget_list_item
                )
                // Localized strings, namely the percentage suffix and the blank emoji, are read
                // from the context returned by Locales.overrideLocale, not from the plain context.
                val locContext = Locales.overrideLocale(context)

                val subscription = subscriptionList[position]
                val subscriptionType = subscription.subscriptionType

                remoteViews.setTextViewText(R.id.nameListItem, subscription.name)

                // A row gets the suffix only when both conditions hold. An "unlimited" row never
                // gets it at any width, and a limited row loses it once the width drops below
                // MINIMUM_WIDTH.
                val showWithSuffix = (ViewManager.currentWidth >= Constants.MINIMUM_WIDTH && subscriptionType != "unlimited")
                if (showWithSuffix) {
                    remoteViews.setTextViewText(R.id.suffixListItem, locContext.getString(R.string.widget_percentage))
                }
                else {
                    remoteViews.setTextViewText(R.id.suffixListItem, "")
                }

                // A literal "null" string is treated the same as a blank emoji.
                if (subscription.emoji.isNotBlank() && subscription.emoji != "null") {
                    remoteViews.setViewVisibility(R.id.emojiListItem, View.VISIBLE)
                    remoteViews.setTextViewText(R.id.emojiListItem, subscription.emoji)
                }
                else {
                    val emoji = locContext.getString(R.string.blank_emoji)
                    // INVISIBLE, unlike GONE, keeps the emoji slot's space in the layout, so the
                    // name keeps the same position in rows with and without an emoji.
                    remoteViews.setViewVisibility(R.id.emojiListItem, View.INVISIBLE)
                    remoteViews.setTextViewText(R.id.emojiListItem, emoji)
                }

                // Unlimited plans show a speed cap in place of a percentage. A cap of 50 shows "50
                // Mbit/s", and a cap of 0 leaves the column empty.
                if (subscriptionType == "unlimited") {
                    if (subscription.speedCap == 0) {
                        remoteViews.setTextViewText(R.id.percentageListItem, "")
                    }
                    else {
                        remoteViews.setTextViewText(
                            R.id.percentageListItem,
                            "${subscription.speedCap} Mbit/s"
                        )
                    }
                }
                else {
                    // A dataPercentage of 73 shows "73%".
                    remoteViews.setTextViewText(R.id.percentageListItem, "${subscription.dataPercentage}%")
                }

                remoteViews
            }
            else {
                null
            }
        }
        catch (e: Exception) {
            null
        }
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(
            context.packageName,
            R.layout.widget_loading_list_item
        )
    }

    /**
     * The id is widened to Long and, because hasStableIds returns true, identifies the row across
     * updates.
     */
    override fun getItemId(position: Int): Long {
        val subscription = subscriptionList[position]
        return subscription.id.toLong()
    }

    /**
     * Every row uses the same layout, so one view type is enough.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
