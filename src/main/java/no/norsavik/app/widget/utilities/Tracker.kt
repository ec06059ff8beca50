/*
 * Wraps Firebase Analytics for the widget, setting the user id and enabling collection once at
 * construction; trackEvent and setProperty then pass straight through.
 */
package no.norsavik.app.widget.utilities

import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics

import no.norsavik.app.R

class Tracker(context: Context) {
    private val analyst: FirebaseAnalytics

    init {
        val sharedPreferences =
            context.getSharedPreferences(
                context.getString(R.string.widget_shared_preferences_key),
                Context.MODE_PRIVATE
            )
        // The preference key is hashed before lookup; when nothing is stored, userId is null and
        // no user id is set.
        val userId = sharedPreferences.getString(Crypto.applyHash("tracking:user_id"), null)

        this.analyst = FirebaseAnalytics.getInstance(context)
        this.analyst.setUserId(userId)
        this.analyst.setAnalyticsCollectionEnabled(true)
    }

    fun trackEvent(event: String) {
        // Events are logged without a parameters bundle.
        this.analyst.logEvent(event, null)
    }

    fun setProperty(key: String, value: String) {
        this.analyst.setUserProperty(key, value)
    }
}
