/*
 * Renders a home-screen widget for one widget id from a list of subscriptions, building the layout
 * inside a container RemoteViews and pushing it through AppWidgetManager. Each display path
 * (populate, displayErrorView, displayLoadingView) first runs prepareContainer, which clears the
 * body and resets the refresh button, divider and footer, then fills the body and pushes the
 * result. populate puts the first subscription in the body, hands the rest to the collection list,
 * and ends in applyMeasurements, which shows or hides parts by size under a semaphore shared by
 * every instance. Network status entries live in companion state, so setNetworkDetails has to run
 * before populate for fresh status to show.
 */
package no.norsavik.app.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.RemoteViews
import java.util.Random
import java.util.concurrent.Semaphore
import no.norsavik.app.FlagBuilder
import no.norsavik.app.R
import no.norsavik.app.widget.models.ApiError
import no.norsavik.app.widget.models.NetworkDetails
import no.norsavik.app.widget.models.Subscription
import no.norsavik.app.widget.utilities.Constants
import no.norsavik.app.widget.utilities.Converter
import no.norsavik.app.widget.utilities.Locales

/**
 * Builds the RemoteViews for one widget id and pushes them through appWidgetManager, laid out for
 * the width and height passed in. setMeasurements copies them into the shared sizes that the list
 * rows of ListItemFactory read.
 */
class ViewManager(private val context: Context,
                  private val appWidgetManager: AppWidgetManager,
                  private val appWidgetId: Int,
                  private val width: Int,
                  private val height: Int) {

    /**
     * The click targets for body, footer and refresh are attached once here, so prepareContainer
     * and the display methods never need to set them again.
     */
    private val container = RemoteViews(context.packageName, R.layout.widget_container).also {
        setLaunchMainActivityOnClick(it)
        setRefreshOnClick(it)
    }
    /**
     * detailsView, dataView and unlimitedView are built once per instance and filled in place by
     * the setters below; populate adds whichever of them applies to the body.
     */
    private val detailsView =
        RemoteViews(context.packageName, R.layout.widget_details)
    private val dataView =
        RemoteViews(context.packageName, R.layout.widget_data)
    private val unlimitedView =
        RemoteViews(context.packageName, R.layout.widget_unlimited)

    /**
     * Everything in this companion is shared by every ViewManager, whatever its widget id.
     */
    companion object {
        // Only one permit, and applyMeasurements uses tryAcquire, so a call that arrives while
        // another instance holds it skips its whole push instead of waiting.
        private val lock = Semaphore(1, true)
        // Starts as a single default entry, so setNetworkStatus always has a first element to fall
        // back on until setNetworkDetails replaces the array.
        private var networkDetails = arrayOf(NetworkDetails())
        // -1 means setMeasurements has not run yet in this process.
        @Volatile var currentWidth = -1
        @Volatile var currentHeight = -1
    }

    /**
     * The caller's list is copied before the first element is removed, so the list passed in keeps
     * all its entries.
     */
    fun populate(subscriptionList: ArrayList<Subscription>) {
        try {
            val list = ArrayList(subscriptionList)

            prepareContainer {
                // An empty list makes removeAt throw here; prepareContainer catches it and shows
                // the general error view.
                val subscription = list.removeAt(0)
                val subscriptionType = subscription.subscriptionType
                val dataLookupFailed = subscription.dataLookupFailed

                // The flag is compared as text, so only the exact string "true" selects the error
                // layout.
                if (dataLookupFailed == "true") {
                    val errorView = RemoteViews(context.packageName, R.layout.widget_first_sub_error)

                    container.addView(R.id.body, errorView)
                } else {
                    when (subscriptionType) {
                        "unlimited" -> {
                            setUnlimitedView(subscription)
                            container.addView(R.id.body, unlimitedView)
                        }
                        else -> {
                            setNetworkStatus(subscription)
                            setUserDetails(subscription)
                            setDataUsage(subscription)

                            container.addView(R.id.body, detailsView)
                            container.addView(R.id.body, dataView)
                        }
                    }
                }

                // The first subscription fills the body, the rest go to the list
                setListAdapter(list)
                // This is the only push on the populate path; the setters above only change
                // RemoteViews in memory.
                applyMeasurements()
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * ApiError gives its own message, a String is shown as it is, and anything else, null
     * included, falls back to the general_error text from the overridden locale.
     */
    fun displayErrorView(error: Any?) {
        try {
            val locale = Locales.overrideLocale(context)
            val errorView =
                RemoteViews(context.packageName, R.layout.widget_error)

            prepareContainer {
                val errorMessage = when (error) {
                    is ApiError -> error.errorMessage
                    is String -> error
                    else -> locale.getString(R.string.general_error)
                }

                errorView.setTextViewText(R.id.error, errorMessage)
                container.addView(R.id.body, errorView)

                // A failed push stays here; prepareContainer would show this view again.
                try { appWidgetManager.updateAppWidget(appWidgetId, container) } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
    }

    /**
     * Replaces the shared array for all instances; an empty array makes setNetworkStatus leave the
     * indicator and emoji unchanged.
     */
    fun setNetworkDetails(freshNetworkDetails: Array<NetworkDetails>) {
        networkDetails = freshNetworkDetails
    }

    /**
     * Writes the shared sizes, so the last instance to call this sets the sizes that the list rows
     * of ListItemFactory use.
     */
    fun setMeasurements() {
        currentWidth = width
        currentHeight = height
    }

    /**
     * Runs its body only if the shared permit is free at that moment, and releases it in finally
     * even when a push throws.
     */
    fun applyMeasurements() {
        try {
            if (lock.tryAcquire()) {
                try {
                    // For example, a width one below MINIMUM_WIDTH hides the percentage suffix,
                    // while any width at or above it shows it.
                    if (width < Constants.MINIMUM_WIDTH) {
                        container.setViewVisibility(R.id.suffix, View.GONE)
                    } else {
                        container.setViewVisibility(R.id.suffix, View.VISIBLE)
                    }

                    // Below MINIMUM_HEIGHT the data view, divider and footer are hidden together,
                    // leaving only the top of the body visible.
                    if (height < Constants.MINIMUM_HEIGHT) {
                        container.setViewVisibility(R.id.data, View.GONE)
                        container.setViewVisibility(R.id.divider, View.GONE)
                        container.setViewVisibility(R.id.footer, View.GONE)
                    } else {
                        container.setViewVisibility(R.id.data, View.VISIBLE)
                        container.setViewVisibility(R.id.divider, View.VISIBLE)
                        container.setViewVisibility(R.id.footer, View.VISIBLE)
                    }

                    // On Android 12 and later a single list-item layout is pushed before the
                    // container; older versions instead ask the list to reload its rows from
                    // ListItemService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val noListView = RemoteViews(context.packageName, R.layout.widget_list_item)
                        appWidgetManager.updateAppWidget(appWidgetId, noListView)
                    } else {
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.subscriptionList)
                    }

                    appWidgetManager.updateAppWidget(appWidgetId, container)
                } finally {
                    lock.release()
                }
            }
        }
        catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The refresh button is made INVISIBLE rather than GONE, so it keeps its space while loading;
     * the next prepareContainer sets it visible again.
     */
    fun displayLoadingView() {
        val loadingView =
            RemoteViews(context.packageName, R.layout.widget_loading)

        prepareContainer {
            container.setViewVisibility(R.id.refresh, View.INVISIBLE)
            container.addView(R.id.body, loadingView)

            appWidgetManager.updateAppWidget(appWidgetId, container)
        }
    }

    /**
     * Every display path runs through here, so the body is always emptied before new views are
     * added; failures inside the callback fall through to the general error view.
     */
    private fun prepareContainer(callback: () -> Unit) {
        try {
            container.setViewVisibility(R.id.refresh, View.VISIBLE)
            container.removeAllViews(R.id.body)
            container.setViewVisibility(R.id.divider, View.GONE)
            container.setViewVisibility(R.id.footer, View.GONE)

            callback.invoke()
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The launch and refresh intents both use request code 0 but differ by action, so the system
     * keeps them as two separate PendingIntents.
     */
    private fun setLaunchMainActivityOnClick(view: RemoteViews) {
        try {
            val intent = Intent(context, WidgetProvider::class.java).apply {
                action = "launch"
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, FlagBuilder.GetUpdateCurrentFlag())

            view.setOnClickPendingIntent(R.id.body, pendingIntent)
            view.setOnClickPendingIntent(R.id.footer, pendingIntent)
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    private fun setRefreshOnClick(view: RemoteViews) {
        try {
            val intent = Intent(context, WidgetProvider::class.java).apply {
                action = "refresh"
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, FlagBuilder.GetUpdateCurrentFlag())

            view.setOnClickPendingIntent(R.id.refresh, pendingIntent)
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * Example: with entries for ids 5 and 9 and a subscription of id 9, the second entry matches
     * and the indicator shows; with id 7, the first entry is used, its id 5 does not match, so the
     * indicator is hidden and the emoji is shown instead.
     */
    private fun setNetworkStatus(subscription: Subscription) {
        try {
            if (networkDetails.isEmpty()) return

            // The matching entry, else the first, decides what shows.
            (networkDetails.find { it.subscriptionId == subscription.id.toLong() } ?: networkDetails.first()).let {
                if (it.subscriptionId == subscription.id.toLong()) {
                    detailsView.setViewVisibility(R.id.emoji, View.GONE)
                    detailsView.setViewVisibility(R.id.indicator, View.VISIBLE)

                    // Any status other than "onNet", null included, gets the not_on_ice image.
                    when (it.networkStatus) {
                        "onNet" -> detailsView.setImageViewResource(R.id.indicator, R.drawable.on_ice)
                        else -> detailsView.setImageViewResource(R.id.indicator, R.drawable.not_on_ice)
                    }
                } else {
                    detailsView.setViewVisibility(R.id.indicator, View.GONE)

                    if (subscription.emoji.isNotBlank() && subscription.emoji != "null") {
                        detailsView.setViewVisibility(R.id.emoji, View.VISIBLE)
                        detailsView.setTextViewText(R.id.emoji, subscription.emoji)
                    } else {
                        detailsView.setViewVisibility(R.id.emoji, View.GONE)
                    }
                }
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    private fun setUnlimitedView(subscription: Subscription) {
        try {
            val locale = Locales.overrideLocale(context)

            // A speed cap of 0 hides the whole speed row; any other value is shown as a bare
            // number with its label.
            if (subscription.speedCap == 0) {
                unlimitedView.setViewVisibility(R.id.speedContainer, View.GONE)
            } else {
                unlimitedView.setTextViewText(
                    R.id.speed,
                    subscription.speedCap.toString()
                )
                unlimitedView.setTextViewText(
                    R.id.speedLabel,
                    locale.getString(R.string.widget_speed_label)
                )
            }

            // The literal text "null" is treated the same as a blank emoji and hides the field.
            if (subscription.emoji.isNotBlank() && subscription.emoji != "null") {
                unlimitedView.setViewVisibility(R.id.emoji, View.VISIBLE)
                unlimitedView.setTextViewText(R.id.emoji, subscription.emoji)
            } else {
                unlimitedView.setViewVisibility(R.id.emoji, View.GONE)
            }

            unlimitedView.setTextViewText(
                R.id.name,
                subscription.name
            )
            unlimitedView.setTextViewText(
                R.id.data,
                Converter.convertBytes(subscription.totalDataUsage)
            )
            unlimitedView.setTextViewText(
                R.id.dataLabel,
                locale.getString(R.string.widget_data_label)
            )
            unlimitedView.setTextViewText(
                R.id.remaining,
                Converter.convertBytes(subscription.remainingData)
            )
            unlimitedView.setTextViewText(
                R.id.remainingLabel,
                locale.getString(R.string.widget_remaining_label)
            )
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setUserDetails(subscription: Subscription) {
        try {
            val locale = Locales.overrideLocale(context)

            detailsView.setTextViewText(R.id.name, subscription.name)
            // For example, dataPercentage 42 shows as "42%", followed by the localized suffix in
            // its own view.
            detailsView.setTextViewText(R.id.percentage, "${subscription.dataPercentage}%")
            detailsView.setTextViewText(R.id.suffix, locale.getString(R.string.widget_percentage))
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setListAdapter(subscriptionList: ArrayList<Subscription>) {
        try {
            // Android 12+ takes the list items directly; older versions go through ListItemService
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val intent = Intent(context, WidgetProvider::class.java).apply {
                    action = "launch"
                }

                val pendingIntent = PendingIntent.getBroadcast(
                    context, 0, intent, FlagBuilder.GetUpdateCurrentFlag())

                val collectionBuilder = RemoteViews.RemoteCollectionItems.Builder()
                // Each row gets its list index as its stable id, so row ids run 0, 1, 2 in list
                // order.
                subscriptionList.forEachIndexed { i, subscription ->
                    val listItemLayout = RemoteViews(context.packageName, R.layout.widget_list_item)
                    val locale = Locales.overrideLocale(context)
                    val subscriptionType = subscription.subscriptionType

                    listItemLayout.setTextViewText(R.id.nameListItem, subscription.name)

                    // The percentage suffix appears only when the widget is wide enough and the
                    // row is not unlimited; otherwise it is set to an empty string.
                    if (width >= Constants.MINIMUM_WIDTH && subscriptionType != "unlimited") {
                        listItemLayout.setTextViewText(R.id.suffixListItem, locale.getString(R.string.widget_percentage))
                    } else {
                        listItemLayout.setTextViewText(R.id.suffixListItem, "")
                    }

                    if (subscription.emoji.isNotBlank() && subscription.emoji != "null") {
                        listItemLayout.setViewVisibility(R.id.emojiListItem, View.VISIBLE)
                        listItemLayout.setTextViewText(R.id.emojiListItem, subscription.emoji)
                    } else {
                        // INVISIBLE with a blank_emoji text keeps the row's emoji space, so names
                        // stay aligned across rows with and without an emoji.
                        listItemLayout.setViewVisibility(R.id.emojiListItem, View.INVISIBLE)
                        listItemLayout.setTextViewText(R.id.emojiListItem, locale.getString(R.string.blank_emoji))
                    }

                    // Unlimited rows show the speed cap, such as "100 Mbit/s", or nothing when the
                    // cap is 0; other rows show the data percentage, such as "42%".
                    if (subscriptionType == "unlimited") {
                        if (subscription.speedCap == 0) {
                            listItemLayout.setTextViewText(R.id.percentageListItem, "")
                        } else {
                            listItemLayout.setTextViewText(
                                R.id.percentageListItem,
                                "${subscription.speedCap} Mbit/s"
                            )
                        }
                    } else {
                        listItemLayout.setTextViewText(
                            R.id.percentageListItem,
                            "${subscription.dataPercentage}%"
                        )
                    }

                    collectionBuilder.addItem(i.toLong(), listItemLayout)
                    listItemLayout.setOnClickFillInIntent(R.id.rowContainer, intent)
                }
                // The template reuses the same launch broadcast as the body, so tapping a row
                // sends the same "launch" action.
                container.setPendingIntentTemplate(R.id.subscriptionList, pendingIntent)
                container.setRemoteAdapter(R.id.subscriptionList, collectionBuilder.build())
            } else {
                val intent = Intent(context, ListItemService::class.java).apply {
                    // Intent equality ignores extras, so a random data Uri makes each intent
                    // differ and keeps the system from reusing a binding made for an earlier list.
                    this.data = Uri.fromParts("content", Random().nextInt().toString(), null)

                    val extrasBundle = Bundle().also {
                        // The remaining subscriptions travel inside a nested Bundle under
                        // "extrasBundle", and ListItemService reads them from there.
                        it.putParcelableArrayList("subscriptionList", subscriptionList)
                    }

                    this.putExtra("extrasBundle", extrasBundle)
                }

                container.setRemoteAdapter(R.id.subscriptionList, intent)
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }


    @SuppressLint("SetTextI18n")
    private fun setDataUsage(subscription: Subscription) {
        try {
            val locale = Locales.overrideLocale(context)

            // The bar has a fixed maximum of 100, so dataPercentage is drawn directly; for
            // example, 42 fills 42 of 100.
            dataView.setProgressBar(R.id.progressBar, 100, subscription.dataPercentage, false)
            dataView.setTextViewText(
                R.id.remainingData,
                Converter.convertBytes(subscription.remainingData) + locale.getString(R.string.widget_remaining)
            )
            dataView.setTextViewText(
                R.id.totalData,
                Converter.convertBytes(subscription.totalData) + locale.getString(R.string.widget_total)
            )
            } catch (e: Exception) {
                displayErrorView(null)
            }
        }

    /**
     * Returns true when the power service cannot be read, so a failed lookup counts as an
     * interactive device that is not in power-save mode.
     */
    private fun deviceIsInteractive(): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isInteractive && !powerManager.isPowerSaveMode
        } catch (e: Exception) {
            true
        }
    }
}
