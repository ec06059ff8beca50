/*
 * Forwards Timber logs that carry a throwable to Bugsnag, mapping INFO, WARN and ERROR priorities
 * to Bugsnag severities; other priorities and messages without a throwable are dropped.
 */
package no.norsavik.app

import android.util.Log
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import timber.log.Timber

class BugsnagTree : Timber.Tree() {
  override fun log(
    priority: Int,
    tag: String?,
    message: String,
    throwable: Throwable?
  ) {
    val severity = when (priority) {
      Log.INFO -> Severity.INFO
      Log.WARN -> Severity.WARNING
      Log.ERROR -> Severity.ERROR
      else -> null
    }

    if (severity != null && throwable != null) {
      Bugsnag.notify(throwable) { event ->
        event.severity = severity
        return@notify true
      }
    }
  }
}
