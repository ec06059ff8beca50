/*
 * Runs as a WorkManager coroutine job that refreshes every placed WidgetProvider widget in turn.
 * For each widget it reads the minimum size, builds a ViewManager and sets measurements. It then
 * fetches data through ApiRequest and shows either an error view or the network details and
 * subscription list. Finally it measures again and applies the measurements. The job reports
 * success in every case.
 */
package no.norsavik.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Used both as the log tag and as a prefix in later log tags.
 */
private const val TAG = "doApiWork"

class UpdateApiWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        Log.i(TAG, "doApiWork")

        val appWidgetManager = AppWidgetManager.getInstance(context)

        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, WidgetProvider::class.java)
        )

        for (appWidgetId in appWidgetIds) {
            val widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Bundle.getInt yields 0 when an option is absent.
            val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            // view manager to modify layout
            val vm = ViewManager(
                context, appWidgetManager,
                appWidgetId, minWidth, minHeight
            )

            vm.setMeasurements()

            // fetch subscription and network data
            val apiRequest = ApiRequest(context)
            // A new request is made inside the loop, so three placed widgets cause three requests.
            val apiResponse = apiRequest.makeRequest()

            Log.i("$TAG response done", "$TAG response done")

            // An error takes precedence, and in that case the network details and subscription
            // list are not touched.
            if (apiResponse.error != null) {
                Log.i("$TAG error", "$TAG error")
                vm.displayErrorView(apiResponse.error)
            }
            else {
                // A null part is skipped, leaving the views it would fill unchanged.
                apiResponse.networkDetail?.let {
                    vm.setNetworkDetails(it)
                }

                apiResponse.subscriptionList?.let {
                    vm.populate(it)
                }
            }


            // set measurements then apply all measurements
            vm.setMeasurements()
            // Measurements are set again after the content changes, so the list rows that
            // ListItemFactory makes use this widget's width.
            vm.applyMeasurements()
        }

        Log.i("$TAG return done", "$TAG return done")

        // Success is returned even after an error response, so WorkManager does not retry this
        // run.
        return Result.success()
    }
}
