/*
 * Builds and pushes the RemoteViews for one home-screen widget instance. The constructor inflates
 * a container and three child layouts, and wires the body and refresh taps to broadcasts to
 * WidgetProvider. initialize either shows a loading view and starts an ApiRequest built with this
 * instance, or only recomputes size-based visibility. populate and displayErrorView later fill the
 * body, and each of them clears it first through prepareContainer. Network details, the recorded
 * size and the push lock live in the companion object, so every instance in the process shares
 * them.
 */
package no.norsavik.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.RemoteViews

import java.util.ArrayList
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
 * The update flag chooses whether initialize fetches data or only applies width and height to the
 * existing layout.
 */
class Populator(
    val context: Context,
    val appWidgetManager: AppWidgetManager,
    val appWidgetId: Int,
    private val width: Int,
    private val height: Int,
    private val update: Boolean
) {
    /**
     * This is the root tree handed to updateAppWidget; the other three views are filled by the
     * setters and attached under R.id.body.
     */
    val container: RemoteViews
    val detailsView: RemoteViews
    val dataView: RemoteViews
    val unlimitedView: RemoteViews

    /**
     * Click intents are attached here once and survive every later screen, because
     * prepareContainer only clears the children of R.id.body.
     */
    init {
        container = RemoteViews(context.packageName, R.layout.widget_container)
        setLaunchMainActivityOnClick(container)
        setRefreshOnClick(container)
        detailsView = RemoteViews(context.packageName, R.layout.widget_details)
        dataView = RemoteViews(context.packageName, R.layout.widget_data)
        unlimitedView = RemoteViews(context.packageName, R.layout.widget_unlimited)
    }

    /**
     * With update true, the loading view is pushed before the request starts, and both run inside
     * the synchronized setMeasurements call; with update false only visibility is recomputed.
     */
    fun initialize() {
        try {
            if (update) {
                setMeasurements {
                    displayLoadingView {
                        val apiRequest = ApiRequest(context, this)
                        apiRequest.makeRequest()
                    }
                }
            } else {
                setMeasurements { applyMeasurements() }
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * removeAt(0) mutates the caller's list. With three subscriptions, the first fills the body
     * and the other two go to setListAdapter; an empty list throws, and the catch shows the
     * generic error.
     */
    fun populate(subscriptionList: ArrayList<Subscription>) {
        try {
            prepareContainer {
                val subscription: Subscription = subscriptionList.removeAt(0)
                val subscriptionType = subscription.subscriptionType
                // The flag is compared as the text "true"; a failed lookup shows only the error
                // layout, but the remaining subscriptions still reach the list.
                if (subscription.dataLookupFailed == "true") {
                    val firstSubErrorView = RemoteViews(
                        context.packageName,
                        R.layout.widget_first_sub_error
                    )
                    container.addView(R.id.body, firstSubErrorView)
                } else if (subscriptionType == "unlimited") {
                    setUnlimitedView(subscription)
                    container.addView(R.id.body, unlimitedView)
                } else {
                    setNetworkStatus(subscription)
                    setUserDetails(subscription)
                    setDataUsage(subscription)
                    // addView appends, so detailsView comes before dataView inside R.id.body.
                    container.addView(R.id.body, detailsView)
                    container.addView(R.id.body, dataView)
                }
                setListAdapter(subscriptionList)
                applyMeasurements()
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * An ApiError shows its errorMessage and a String is shown as is; anything else, including
     * null, shows the localized general_error. Exceptions raised here never reach the caller.
     */
    fun displayErrorView(error: Any?) {
        try {
            val localizedContext = Locales.overrideLocale(context)
            val errorView = RemoteViews(context.packageName, R.layout.widget_error)
            prepareContainer {
                val errorMessage = if (error is ApiError) {
                    error.errorMessage
                } else if (error is String) {
                    error
                } else {
                    localizedContext.getString(R.string.general_error)
                }
                errorView.setTextViewText(R.id.error, errorMessage)
                container.addView(R.id.body, errorView)
                // A failed push stays here; prepareContainer would show this view again.
                try { appWidgetManager.updateAppWidget(appWidgetId, container) } catch (e: Exception) {}
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The array is stored in the companion object, so new details affect every Populator in the
     * process, not just this one.
     */
    fun setNetworkDetails(freshNetworkDetails: Array<NetworkDetails>) {
        networkDetails = freshNetworkDetails
    }

    /**
     * Locks only this instance, while currentWidth and currentHeight are shared through the
     * companion object; applyMeasurements reads this instance's own width and height.
     */
    @Synchronized
    private fun setMeasurements(callback: () -> Unit) {
        // The size is recorded before the callback runs, so the callback always sees this
        // instance's dimensions in the shared fields.
        currentWidth = width
        currentHeight = height
        callback()
    }

    /**
     * A width below MINIMUM_WIDTH hides the suffix; a height below MINIMUM_HEIGHT hides data,
     * divider and footer. For example, a tall but narrow widget keeps the footer and loses only
     * the suffix.
     */
    @Synchronized
    fun applyMeasurements() {
        try {
            // Skips the update while another one holds the lock
            if (lock.tryAcquire()) {
                try {
                    if (width < Constants.MINIMUM_WIDTH) {
                        container.setViewVisibility(R.id.suffix, View.GONE)
                    } else {
                        container.setViewVisibility(R.id.suffix, View.VISIBLE)
                    }
                    if (height < Constants.MINIMUM_HEIGHT) {
                        container.setViewVisibility(R.id.data, View.GONE)
                        container.setViewVisibility(R.id.divider, View.GONE)
                        container.setViewVisibility(R.id.footer, View.GONE)
                    } else {
                        container.setViewVisibility(R.id.data, View.VISIBLE)
                        container.setViewVisibility(R.id.divider, View.VISIBLE)
                        container.setViewVisibility(R.id.footer, View.VISIBLE)
                    }
                    // This asks the list bound to R.id.subscriptionList to fetch its items again
                    // before the container itself is pushed.
                    appWidgetManager.notifyAppWidgetViewDataChanged(
                        appWidgetId,
                        R.id.subscriptionList
                    )
                    appWidgetManager.updateAppWidget(appWidgetId, container)
                } finally {
                    // Releasing in finally frees the single permit even when the push throws, so
                    // later calls are not skipped forever.
                    lock.release()
                }
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The callback runs after prepareContainer returns, so the loading view is already on screen
     * when the request starts.
     */
    private fun displayLoadingView(callback: () -> Unit) {
        try {
            val loadingView = RemoteViews(context.packageName, R.layout.widget_loading)
            prepareContainer {
                // INVISIBLE keeps the refresh button's space while loading; the next
                // prepareContainer call makes it visible again.
                container.setViewVisibility(R.id.refresh, View.INVISIBLE)
                container.addView(R.id.body, loadingView)
                appWidgetManager.updateAppWidget(appWidgetId, container)
            }
            callback()
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * Every screen starts from the same base: refresh visible, body empty, divider and footer
     * hidden. applyMeasurements shows the divider and footer again when the height allows.
     */
    private fun prepareContainer(callback: () -> Unit) {
        try {
            container.setViewVisibility(R.id.refresh, View.VISIBLE)
            container.removeAllViews(R.id.body)
            container.setViewVisibility(R.id.divider, View.GONE)
            container.setViewVisibility(R.id.footer, View.GONE)
            callback()
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The result is true only when the screen is interactive and power save mode is off; any
     * failure yields true.
     */
    private fun deviceIsInteractive(): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            var interactive = powerManager.isInteractive
            val powerSaveMode = powerManager.isPowerSaveMode
            interactive = interactive && !powerSaveMode
            interactive
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Both broadcasts use request code 0, but their actions differ, so PendingIntent keeps them as
     * separate intents.
     */
    private fun setLaunchMainActivityOnClick(widget: RemoteViews) {
        try {
            val intent = Intent(context, WidgetProvider::class.java)
            intent.action = "launch"
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, FlagBuilder.GetUpdateCurrentFlag()
            )
            widget.setOnClickPendingIntent(R.id.body, pendingIntent)
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    private fun setRefreshOnClick(widget: RemoteViews) {
        try {
            val intent = Intent(context, WidgetProvider::class.java)
            intent.action = "refresh"
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, FlagBuilder.GetUpdateCurrentFlag()
            )
            widget.setOnClickPendingIntent(R.id.refresh, pendingIntent)
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The shared networkDetails are read here. When they are empty, detailsView keeps the
     * visibility it already had. Example: a subscription with id 7 and details for ids 3 and 7
     * picks entry 7 and shows the indicator. With details only for id 3, the first entry does not
     * match, so the indicator is hidden and the emoji is shown if present.
     */
    fun setNetworkStatus(subscription: Subscription) {
        try {
            val widget = detailsView
            if (networkDetails.isNotEmpty()) {
                (networkDetails.find { it.subscriptionId == subscription.id } ?: networkDetails.first()).let { networkDetail ->
                    // A matching entry hides the emoji and shows the on-net or off-net indicator.
                    // A non-matching entry hides the indicator. The matching entry, else the
                    // first, decides the result.
                    if (networkDetail.subscriptionId == subscription.id) {
                        widget.setViewVisibility(R.id.emoji, View.GONE)
                        widget.setViewVisibility(R.id.indicator, View.VISIBLE)
                        if (networkDetail.networkStatus == "onNet") {
                            widget.setImageViewResource(R.id.indicator, R.drawable.on_ice)
                        } else {
                            widget.setImageViewResource(R.id.indicator, R.drawable.not_on_ice)
                        }
                    } else {
                        widget.setViewVisibility(R.id.indicator, View.GONE)
                        // The literal text "null" counts as no emoji, like a blank one.
                        if (!subscription.emoji
                                .isBlank() && subscription.emoji != "null"
                        ) {
                            widget.setViewVisibility(R.id.emoji, View.VISIBLE)
                            widget.setTextViewText(R.id.emoji, subscription.emoji)
                        } else {
                            widget.setViewVisibility(R.id.emoji, View.GONE)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * A speedCap of 0 hides the speed container; any other value is shown as a number next to its
     * localized label. Data and remaining amounts are formatted by Converter.convertBytes.
     */
    fun setUnlimitedView(subscription: Subscription) {
        try {
            val localizedContext = Locales.overrideLocale(context)
            val widget = unlimitedView
            if (subscription.speedCap == 0) {
                widget.setViewVisibility(R.id.speedContainer, View.GONE)
            } else {
                widget.setTextViewText(R.id.speed, subscription.speedCap.toString())
                widget.setTextViewText(
                    R.id.speedLabel,
                    localizedContext.getString(R.string.widget_speed_label)
                )
            }
            if (!subscription.emoji.isBlank() && subscription.emoji != "null") {
                widget.setViewVisibility(R.id.emoji, View.VISIBLE)
                widget.setTextViewText(R.id.emoji, subscription.emoji)
            } else {
                widget.setViewVisibility(R.id.emoji, View.GONE)
            }
            widget.setTextViewText(R.id.name, subscription.name)
            widget.setTextViewText(
                R.id.data,
                Converter.convertBytes(subscription.totalDataUsage)
            )
            widget.setTextViewText(
                R.id.dataLabel,
                localizedContext.getString(R.string.widget_data_label)
            )
            widget.setTextViewText(
                R.id.remaining,
                Converter.convertBytes(subscription.remainingData)
            )
            widget.setTextViewText(
                R.id.remainingLabel,
                localizedContext.getString(R.string.widget_remaining_label)
            )
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The percentage is shown as the number followed by "%", so 42 appears as 42%.
     */
    fun setUserDetails(subscription: Subscription) {
        try {
            val localizedContext = Locales.overrideLocale(context)
            val widget = detailsView
            widget.setTextViewText(R.id.name, subscription.name)
            widget.setTextViewText(R.id.percentage, subscription.dataPercentage.toString() + "%")
            widget.setTextViewText(
                R.id.suffix,
                localizedContext.getString(R.string.widget_percentage)
            )
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The bar's maximum is 100, so dataPercentage is its fill directly; 42 fills 42 of 100, and
     * the bar is not indeterminate.
     */
    fun setDataUsage(subscription: Subscription) {
        try {
            val localizedContext = Locales.overrideLocale(context)
            val widget = dataView
            widget.setProgressBar(
                R.id.progressBar,
                100,
                subscription.dataPercentage,
                false
            )
            // The localized suffix is appended straight after the converted amount, with no
            // separator added in code.
            widget.setTextViewText(
                R.id.remainingData,
                Converter.convertBytes(subscription.remainingData) +
                        localizedContext.getString(R.string.widget_remaining)
            )
            widget.setTextViewText(
                R.id.totalData,
                Converter.convertBytes(subscription.totalData) +
                        localizedContext.getString(R.string.widget_total)
            )
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * The remaining subscriptions travel as a parcelable list inside a nested Bundle stored under
     * "extrasBundle".
     */
    fun setListAdapter(subscriptionList: ArrayList<Subscription>) {
        try {
            val intent = Intent(context, ListItemService::class.java)
            // Random data URI keeps each adapter intent distinct
            intent.data = Uri.fromParts("content", Random().nextInt().toString(), null)
            val extras = Bundle()
            extras.putParcelableArrayList("subscriptionList", subscriptionList)
            intent.putExtra("extrasBundle", extras)
            container.setRemoteAdapter(R.id.subscriptionList, intent)
        } catch (e: Exception) {
            displayErrorView(null)
        }
    }

    /**
     * This state is per process and shared by all instances. The size fields start at -1 until
     * setMeasurements runs, and networkDetails starts with one default entry.
     */
    companion object {
        /**
         * There is a single permit; tryAcquire without a timeout ignores the fairness setting and
         * never waits.
         */
        private val lock = Semaphore(1, true)

        @Volatile
        var currentWidth = -1

        @Volatile
        var currentHeight = -1
        private var networkDetails = arrayOf(NetworkDetails())
    }
}
