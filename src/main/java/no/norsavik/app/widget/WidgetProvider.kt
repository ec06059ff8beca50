/*
 * Keeps a home-screen widget in step with data fetched through ApiRequest and drawn by
 * ViewManager. The system's enable and disable callbacks do three things: store a hashed on/off
 * flag in shared preferences, send tracking events, and start or cancel a named periodic
 * WorkManager job. onReceive adds three custom actions, refresh, kill and launch, on top of the
 * standard widget broadcasts. Scheduled and manual updates both go through updateWidget, which
 * starts one background request per widget id and draws from the response fields held on
 * ApiRequest.ApiResponse. A resize reuses those shared fields without a new request, so it shows
 * whatever the last request left there.
 */
package no.norsavik.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.norsavik.app.FlagBuilder
import no.norsavik.app.MainActivity
import no.norsavik.app.R
import no.norsavik.app.widget.utilities.CorrelationId
import no.norsavik.app.widget.utilities.Crypto
import no.norsavik.app.widget.utilities.Logger
import no.norsavik.app.widget.utilities.Tracker

class WidgetProvider : AppWidgetProvider() {


    /**
     * Runs when the first instance of this widget is placed. Tracking and the preference flag sit
     * in their own try, so a failure there still lets the update job be scheduled.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        try {
            val tracker = Tracker(context)
            tracker.setProperty("widget_is_enabled", "true")
            tracker.trackEvent("widget_enabled")
            setWidgetStatus(context, true)
        } catch (e: Exception) {
            Logger.notifyError(e)
        }

        // With a 30-minute period and a 15-minute initial delay, the first run comes no sooner
        // than 15 minutes after enabling. Later runs come roughly every 30 minutes, and each runs
        // only while a network is connected.
        val updateWorkRequest =
            PeriodicWorkRequest.Builder(
                UpdateApiWorker::class.java,
                30,
                TimeUnit.MINUTES
            )
                .setInitialDelay(
                    15L,
                    TimeUnit.MINUTES
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED) // Only run when there is internet
                        .build()
                )
                .build()
        // KEEP leaves an existing job named widgetUpdateWork untouched, so enabling again while it
        // is queued does not restart its timing. The name must match the one cancelled in
        // onDisabled.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "widgetUpdateWork",
            ExistingPeriodicWorkPolicy.KEEP,
            updateWorkRequest
        )
    }
    /**
     * Runs when the last instance is removed. Clearing the stored flag here stops the kill action
     * from refreshing afterwards.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        try {
            val tracker = Tracker(context)
            tracker.setProperty("widget_is_enabled", "false")
            tracker.trackEvent("widget_disabled")
            setWidgetStatus(context, false)
        } catch (e: Exception) {
            Logger.notifyError(e)
        }

        // Cancel the periodic update when the widget is disabled
        WorkManager.getInstance(context).cancelUniqueWork("widgetUpdateWork")
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes the standard widget broadcasts to the callbacks here. Only the
        // custom actions below are handled directly; a failed refresh is reported, the others are
        // swallowed silently.
        super.onReceive(context, intent)

        // A null action is logged as the text null.
        Log.i("onReceive", intent.action.toString())

        // handle widget actions
        when (intent.action) {
            "refresh" -> {
                // handle the click here
                try {
                    // Skips the internet check that onUpdate applies and shows the loader, so a
                    // tap always starts a request, even offline.
                    Tracker(context).trackEvent("widget_manual_refresh")
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    // Looks up every placed instance of this provider class, so one tap refreshes
                    // all of them, not only the tapped widget.
                    val appWidgetIds =
                        appWidgetManager.getAppWidgetIds(ComponentName(context, javaClass))
                    onUpdateIgnoreNetworkRequirement(
                        context,
                        appWidgetManager,
                        appWidgetIds,
                        true
                    )

                } catch (e: Exception) {
                    Logger.notifyError(e)
                }
            }

            "kill" -> {
                try {
                    Log.i("ON_APP_KILLED_ACTION", "ON_APP_KILLED_ACTION")
                    val sharedPreferences = context.getSharedPreferences(
                        context.getString(R.string.widget_shared_preferences_key), Context.MODE_PRIVATE
                    )
                    // Reads the flag written by setWidgetStatus. The key comes from the same
                    // Crypto.applyHash call on both sides, so they match. The default false means
                    // nothing happens before onEnabled has run.
                    val widgetEnabled = sharedPreferences.getBoolean(
                        Crypto.applyHash("widget:is_enabled"), false
                    )

                    // Only update if the user has enabled it
                    if (widgetEnabled) {
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        val appWidgetIds =
                            appWidgetManager.getAppWidgetIds(
                                ComponentName(
                                    context,
                                    javaClass
                                )
                            )

                        onUpdateIgnoreNetworkRequirement(
                            context,
                            appWidgetManager,
                            appWidgetIds,
                            true
                        )
                    }
                } catch (_: Exception) {
                }
            }

            "launch" -> {
                try {
                    Tracker(context).trackEvent("widget_main_app_launched")

                    // This local intent shadows the received one from here on.
                    val intent = Intent(context, MainActivity::class.java)

                    // On API 34 and above the activity is started directly, which needs
                    // FLAG_ACTIVITY_NEW_TASK because a receiver context is not an activity. Older
                    // versions go through a PendingIntent with request code 0 and the flags from
                    // FlagBuilder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    } else {
                        val pendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            FlagBuilder.GetUpdateCurrentFlag()
                        )

                        pendingIntent.send()
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Returns true only when there is an active network whose capabilities include VALIDATED. A
     * connected but unvalidated network, such as one behind a sign-in page, gives false, and so
     * does any exception.
     */
    private fun deviceHasInternet(context: Context): Boolean {
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            if (network != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true
                }
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Shows a loader if asked, then starts one background request per widget id and draws the
     * outcome as each one finishes.
     */
    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        shouldShowLoader: Boolean
    ) {
        try {
            // One correlation id covers the whole batch of widget ids, not each widget separately.
            // It is created even when the id array is empty.
            CorrelationId.newCorrelationId()
            for (appWidgetId in appWidgetIds) {
                Log.i("appWidgetId", appWidgetId.toString())

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Bundle.getInt yields 0 when a size is missing from the options.
                val widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val widgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

                val viewManager =
                    ViewManager(context, appWidgetManager, appWidgetId, widgetWidth, widgetHeight)
                viewManager.setMeasurements()
                // Each widget gets its own request, so two placed widgets mean two requests in
                // flight.
                val apiRequest = ApiRequest(context)
                if (shouldShowLoader)
                    viewManager.displayLoadingView()

                // This block runs after updateWidget has returned, so the surrounding try only
                // covers the setup done on the calling thread.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        apiRequest.makeRequest()
                    } finally {
                        // Render whatever response state exists, even if the request failed
                        Log.i("Routine done", "Routine done")
                        // The response fields are shared across requests, so a widget draws
                        // whatever the last finished request left there. An error takes priority
                        // over any data also present, and null detail or list fields are simply
                        // not drawn.
                        if (ApiRequest.ApiResponse.error != null) {
                            Log.i("updateWidget error", ApiRequest.ApiResponse.error.toString())
                            viewManager.displayErrorView(ApiRequest.ApiResponse.error)
                        } else {
                            ApiRequest.ApiResponse.networkDetail?.let {
                                viewManager.setNetworkDetails(it)
                            }

                            ApiRequest.ApiResponse.subscriptionList?.let {
                                viewManager.populate(it)
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger.notifyError(e)
        }
    }

    /**
     * Does the same as onUpdate minus the connectivity check. The refresh and kill actions use it.
     */
    private fun onUpdateIgnoreNetworkRequirement(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        showLoader: Boolean
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidget(context, appWidgetManager, appWidgetIds, showLoader)

    }

    /**
     * Entry point for the system's widget update broadcast.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        Log.i("onUpdate", "onUpdate")

        // Without a validated network the widgets keep their current content, and no loader is
        // shown.
        if (!deviceHasInternet(context)) {
            Log.i("onUpdate early return", "onUpdate early return")
            return
        }
        updateWidget(context, appWidgetManager, appWidgetIds, true)
        Log.i("onUpdate done", "onUpdate done")

    }

    /**
     * Redraws only the resized widget from the cached shared response, without a network request.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Log.i("onAppWidgetOptionsChanged", "onAppWidgetOptionsChanged")
        try {
            val newWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val newHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            Log.i("onAppWidgetOptionsChanged width", newWidth.toString())
            Log.i("onAppWidgetOptionsChanged height", newHeight.toString())

            val tracker = Tracker(context)
            // Stored as the minimum width and height in dp joined by an asterisk, for example 250
            // * 110.
            tracker.setProperty("widget_size", "$newWidth * $newHeight")
            tracker.trackEvent("widget_options_changed")

            val viewManager =
                ViewManager(
                    context,
                    appWidgetManager,
                    appWidgetId,
                    newWidth,
                    newHeight
                )
            viewManager.setMeasurements()

            if (ApiRequest.ApiResponse.error != null) {
                viewManager.displayErrorView(ApiRequest.ApiResponse.error)
            } else {
                ApiRequest.ApiResponse.networkDetail?.let {
                    viewManager.setNetworkDetails(it)
                }

                ApiRequest.ApiResponse.subscriptionList?.let {
                    viewManager.populate(it)
                }
            }
            // Runs last, after setMeasurements and the content calls on this same ViewManager.
            viewManager.applyMeasurements()
            Log.i("onAppWidgetOptionsChanged done", "onAppWidgetOptionsChanged done")

        } catch (e: Exception) {
            Logger.notifyError(e)

        }
    }

    /**
     * Stores the on/off flag that the kill action reads. apply() writes asynchronously, so the new
     * value is visible in memory at once but may reach disk later.
     */
    private fun setWidgetStatus(context: Context, isEnabled: Boolean) {
        try {
            val sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.widget_shared_preferences_key), Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            editor.putBoolean(Crypto.applyHash("widget:is_enabled"), isEnabled)
            editor.apply()
        } catch (e: Exception) {
            Logger.notifyError(e)
        }
    }

}
