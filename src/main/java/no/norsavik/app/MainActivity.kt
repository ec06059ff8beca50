/*
 * Hosts the React Native root component and ties OnAppKilledService to the React delegate's
 * lifetime. onCreate installs the screens fragment factory before the superclass restores
 * fragments, then enables edge-to-edge drawing. The delegate starts the service when React starts.
 * If startService throws, it schedules OnAppKilledJobService through JobScheduler instead. It
 * stops the service on destroy.
 */
package no.norsavik.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import no.norsavik.app.widget.OnAppKilledJobService
import no.norsavik.app.widget.OnAppKilledService

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String {
    return "IceGateway"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // set before super.onCreate so restored fragments are created by this factory
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()

    super.onCreate(savedInstanceState)

    WindowCompat.enableEdgeToEdge(window)
  }

  override fun createReactActivityDelegate() =
    object : ReactActivityDelegate(this, mainComponentName) {
      override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fallback job repeats every 15 * 60 * 1000 = 900000 ms (15 minutes). Its id is the
        // hash of a fixed string, so every reschedule replaces the same job instead of adding
        // another.
        try {
          startService(Intent(context, OnAppKilledService::class.java))
        } catch (ignore: Exception) {
          // the service could not be started: let JobScheduler take over
          val jobInfo = JobInfo.Builder(
            "OnAppKilledJobService".hashCode(), ComponentName(this@MainActivity, OnAppKilledJobService::class.java)
          )
            .setPeriodic(15 * 60 * 1000L)
            .setOverrideDeadline(0)
            .build()
          (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(jobInfo)
        }
      }

      override fun onDestroy() {
        super.onDestroy()

        // Any failure to stop the service is swallowed, so destroy always completes.
        try {
          stopService(Intent(context, OnAppKilledService::class.java))
        } catch (ignore: Exception) {
        }
      }
    }
}
