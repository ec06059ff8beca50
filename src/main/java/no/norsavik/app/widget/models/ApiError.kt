/*
 * Turns a failed request into a message for the user, and reports the failure to Logger while the
 * object is being constructed. The init block picks the message from the HTTP status when both a
 * status code and a response message are present. Otherwise it picks the message from the
 * exception type. All strings are read through the locale-overridden context, and each instance
 * calls Logger.notifyError once.
 */
package no.norsavik.app.widget.models

import android.content.Context
import no.norsavik.app.R
import no.norsavik.app.widget.utilities.Locales
import no.norsavik.app.widget.utilities.Logger
import org.json.JSONException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

data class ApiError(
    private val context: Context,
    private val url: URL,
    private val statusCode: Int?,
    private val responseMessage: String?,
    private val exception: Exception,
) {
    /**
     * Strings come from this context rather than the raw one, so errorMessage follows whatever
     * Locales.overrideLocale returns.
     */
    private val configContext = Locales.overrideLocale(context)

    /**
     * Error message that is suitable for displaying to the user.
     */
    val errorMessage: String

    init {
        // The report payload always carries the url and the exception text, and statusCode is
        // added only in the HTTP branch.
        val data: MutableMap<String, Any> = mutableMapOf("url" to url.toString(),
            "exception" to exception.toString())
        val reportException: Exception
        // A status code without a response message falls through to the exception branch below.
        if (statusCode != null && responseMessage != null) {
            data["statusCode"] = statusCode.toString()
            reportException = Exception(responseMessage)

            errorMessage = when (statusCode) {
                400 -> if (exception is JSONException) configContext.getString(
                    R.string.access_token_refresh_error
                ) else configContext.getString(R.string.bad_request_error)
                401 -> configContext.getString(R.string.must_log_in)
                403 -> configContext.getString(R.string.permission_error)
                408 -> configContext.getString(R.string.timeout_error)
                503 -> configContext.getString(R.string.network_error)
                else -> if (statusCode < 500) {
                    configContext.getString(R.string.request_error)
                } else if (statusCode >= 500) {
                    configContext.getString(R.string.server_error)
                } else {
                    configContext.getString(R.string.general_error)
                }
            }
        } else {
            when (exception) {
                is SocketTimeoutException -> {
                    errorMessage = configContext.getString(R.string.timeout_error)
                    reportException = Exception("Request timeout")
                }
                is UnknownHostException -> {
                    errorMessage = configContext.getString(R.string.network_error)
                    reportException = Exception("No internet connection")
                }
                else -> {
                    errorMessage = configContext.getString(R.string.general_error)
                    reportException = Exception("Unknown error")
                }
            }
        }

        Logger.notifyError(reportException, data)
    }
}
