package no.norsavik.app.widget

import android.app.job.JobParameters
import android.app.job.JobService

/**
 * Job that fires the "kill" broadcast to WidgetProvider.
 */
class OnAppKilledJobService: JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        updateWidgetJob(params)
        // The work goes on in its own thread, which calls jobFinished when done.
        return true
    }

    private fun updateWidgetJob(params: JobParameters?) {
        // Broadcast the kill action to the widget provider
        val intent = OnAppKilledService.createOnAppKilledIntent(this)

        // Run off main thread
        Thread {
            intent.send()
            // Passing false for reschedule means the job is not retried.
            jobFinished(params, false)
        }.start()
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }
}
