/*
 * Fetches a user's subscriptions, per-subscription settings and network status over HTTPS using
 * stored OAuth tokens, and publishes the results through static fields of the companion object.
 * makeRequest first checks that tokens exist and that the refresh token has not already been
 * rejected. When the access token is near expiry it refreshes it, then starts the three GET
 * requests under one 25-second timeout. The subscription and settings arrays are merged into a
 * filtered, ordered Subscription list, while network status is written directly. Failed requests
 * leave no exception behind: they write a user-facing message into the shared error field, and
 * every request is built by one header helper.
 */
package no.norsavik.app.widget

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import no.norsavik.app.R
import no.norsavik.app.widget.models.ApiError
import no.norsavik.app.widget.models.NetworkDetails
import no.norsavik.app.widget.models.Subscription
import no.norsavik.app.widget.models.Tokens
import no.norsavik.app.widget.utilities.AppVersionProvider
import no.norsavik.app.widget.utilities.Constants
import no.norsavik.app.widget.utilities.CorrelationId
import no.norsavik.app.widget.utilities.Crypto
import no.norsavik.app.widget.utilities.Locales
import no.norsavik.app.widget.utilities.Logger
import org.json.JSONArray
import org.json.JSONObject

class ApiRequest(private val context: Context) {
    /**
     * Private preferences file holding the widget's stored values; Tokens reads the same instance.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.getString(R.string.widget_shared_preferences_key), Context.MODE_PRIVATE)
    /**
     * Read once at construction. The key is the hash of a fixed name, not the name itself, and the
     * value is null when nothing was stored under it.
     */
    private val appInstallId: String? = sharedPreferences.getString(Crypto.applyHash("logging:app_install_id"), null)
    private val versionProvider: AppVersionProvider = AppVersionProvider(context)

    /**
     * Shared static result slots. makeRequest returns this object itself, so each ApiRequest
     * instance and every call read and write the same three fields.
     */
    companion object ApiResponse {
        // Holds the last failure message. Each fetch writes it from its own catch, so when several
        // fail, the last write wins.
        var error: String? = null
        var networkDetail: Array<NetworkDetails>? = null
        var subscriptionList: ArrayList<Subscription>? = null
    }

    /**
     * Resolves which token path to take, runs the fetches, and returns the shared companion. Only
     * error is cleared at the start. subscriptionList and networkDetail keep values from earlier
     * calls unless this run overwrites them.
     */
    suspend fun makeRequest(): ApiResponse {
        Logger.leaveBreadcrumb("widget_make_request", null)
        error = null
        val tokens = Tokens(context, sharedPreferences)

        // The stored refresh token has already been rejected by the server
        val lastFailedRefreshToken = tokens.lastFailedRefreshToken
        // Both conditions are needed. An empty stored value never matches, and a token that
        // differs from the rejected one, for example after a new login, is allowed to try again.
        val refreshTokenFailed = !lastFailedRefreshToken.isNullOrEmpty() && lastFailedRefreshToken == tokens.refreshToken
        // In this branch no network request is made at all. The caller only sees the must-log-in
        // message.
        if (!tokens.hasTokens() || refreshTokenFailed) {
            error = context.getString(R.string.must_log_in)
            Logger.notifyError(Exception(error), null)
        }
        else {
            // Expired means the token must be refreshed first, so fetchData is told not to trust
            // the current access token.
            if (tokensHasExpired(tokens)) {
                Logger.leaveBreadcrumb("tokensHasExpired", null)
                Log.i("tokensHasExpired", "tokensHasExpired")
                fetchData(tokens, false)
            }
            else {
                Logger.leaveBreadcrumb("makeRequest fetchData", null)
                fetchData(tokens, true)
            }
        }
        Logger.leaveBreadcrumb("makeRequest done", null)
        Log.i("makeRequest done", "makeRequest done")
        return ApiResponse
    }

    private suspend fun fetchData(tokens: Tokens, useExistingAccessToken: Boolean) {
        // The 25-second limit covers the token refresh and all three fetches together. When it
        // passes, withTimeout throws TimeoutCancellationException, and nothing in this class
        // catches it.
        withTimeout(25000L) {
            // The fetches read tokens.accessToken when they build their Authorization header.
            // Creating them only after the refresh returns true means they carry the refreshed
            // token.
            val accessTokenWasValid = if (useExistingAccessToken) true else refreshAccessTokens(tokens)
            if (accessTokenWasValid) {
                // The three requests are sent concurrently
                val networkDetailsDeferred = async {
                    fetchNetworkDetails(tokens)
                }

                val settingsListDeferred = async {
                    fetchUserSettings(tokens)
                }

                val subscriptionListDeferred = async {
                    fetchSubscriptionList(tokens)
                }

                // The merge needs both arrays, so both are awaited before it runs. Either one may
                // be null after a failed fetch.
                val subscriptionListResult = subscriptionListDeferred.await()
                val settingsListResult = settingsListDeferred.await()

                // JSON lookups inside the merge can throw JSONException. Such an exception escapes
                // fetchData and makeRequest, because it is not caught there.
                makeCompleteSubscriptionList(subscriptionListResult, settingsListResult)

                // Network details are awaited last because their result is stored directly in
                // networkDetail rather than returned.
                networkDetailsDeferred.await()
            }
        }
    }

    /**
     * Joins each subscription with its settings entry by id, keeps only usable subscriptions,
     * sorts them by order and publishes them. A null or empty subscription array leaves
     * subscriptionList and error untouched; in the null case the failed fetch has already set
     * error.
     */
    private fun makeCompleteSubscriptionList(subscriptionListJSON: JSONArray?, settingsListJSON: JSONArray?) {
        val subscriptions: ArrayList<Subscription> = ArrayList()
        if (subscriptionListJSON != null && subscriptionListJSON.length() > 0) {
            for (i in 0 until subscriptionListJSON.length()) {
                val json = subscriptionListJSON.getJSONObject(i)

                val status = json.getString("status")
                val isSupportedBySelfService = json.getBoolean("isSupportedBySelfService")
                val id = json.getInt("id")
                var name = json.getString("msisdn")
                val username = json.getString("username")
                // Android's org.json getString turns a JSON null into the text "null", so that
                // literal is rejected along with empty strings. The username, when present,
                // replaces the msisdn as the display name.
                if (!username.isNullOrEmpty() && username != "null") name = username
                val totalRemainingData = json.getLong("totalRemainingData")
                val totalInitialData = json.getLong("totalInitialData")
                val totalDataUsage = json.getLong("totalDataUsage")
                val totalRemainingDataPercentage = json.getInt("totalRemainingDataPercentage")
                val subscriptionType = json.getString("subscriptionType")
                // A null speedCap becomes 0. Otherwise the Mbps value is read from the nested
                // object.
                val speed = if (json.isNull("speedCap")) 0 else json.getJSONObject("speedCap").getInt("currentSpeedCapInMbps")
                // Stored as the text "true" or "false", not as a Boolean.
                val dataLookupFailed = json.getBoolean("dataLookupFailed").toString()

                var emoji = ""
                // Default sort key for subscriptions without settings. With 3 subscriptions, index
                // 1 gets 3 + 1 = 4. Such entries keep their list order among themselves and sort
                // after any settings order below 3.
                var order = subscriptionListJSON.length() + i
                if (settingsListJSON != null && settingsListJSON.length() > 0) {
                    for (j in 0 until settingsListJSON.length()) {
                        val settings = settingsListJSON.getJSONObject(j)
                        // Every settings entry is scanned without stopping at the first match. If
                        // two entries share an id, the later one's emoji, order and nickname win.
                        if (settings.getInt("subscriptionId") == id) {
                            emoji = settings.getString("emoji")
                            order = settings.getInt("order")
                            val nickname = settings.getString("nickname")
                            // A nickname outranks both username and msisdn, using the same check
                            // for empty and "null".
                            if (!nickname.isNullOrEmpty() && nickname != "null") name = nickname
                        }
                    }
                }

                // The filter runs after the settings lookup, so inactive or unsupported
                // subscriptions still spend a scan but are never added.
                if (status == "active" && isSupportedBySelfService) {
                    subscriptions.add(
                        Subscription(
                            id,
                            emoji,
                            name,
                            totalRemainingData,
                            totalInitialData,
                            totalDataUsage,
                            totalRemainingDataPercentage,
                            subscriptionType,
                            speed,
                            dataLookupFailed,
                            order
                        )
                    )
                }
            }

            // Every subscription being filtered out counts as an error. The message is loaded
            // through a locale-overridden context rather than the plain one.
            if (subscriptions.size > 0) {
                subscriptions.sortBy { it.order }
                subscriptionList = subscriptions
            } else {
                error = Locales.overrideLocale(context).getString(R.string.no_subscriptions_found_error)
            }
        }
    }

    /**
     * Returns false only when expiresAt lies strictly beyond now plus the offset. A value exactly
     * at now + offset counts as expired and triggers a refresh.
     */
    private fun tokensHasExpired(tokens: Tokens): Boolean {
        // The access token counts as expired 10 minutes before its actual expiry
        val now = Date().time
        // expiresAt is compared with Date().time, so it must be epoch milliseconds.
        if (tokens.expiresAt > now + Constants.TOKEN_REFRESH_TIME_OFFSET_MS) {
            Logger.leaveBreadcrumb("widget_token_is_valid", null)
            return false
        }

        Logger.leaveBreadcrumb("widget_token_has_expired", null)
        return true
    }

    /**
     * Returns the raw subscription array, or null on any failure after setting error. The
     * connection is always disconnected in finally.
     */
    private fun fetchSubscriptionList(tokens: Tokens): JSONArray? {
        Log.i("fetchSubscriptionList", "fetchSubscriptionList")
        Logger.leaveBreadcrumb("fetchSubscriptionList", null)
        var data: JSONArray? = null
        val url = URL("https://selfserviceapi.telco.example/api/widget/subscriptionlist")
        val myConnection = url.makeHttpsURLConnection(tokens = tokens)

        Logger.leaveBreadcrumb("widget_fetch_subscription_list", mutableMapOf(Pair("url", url.toString())))
        try {
            // Integer division picks the stream. For example, 204 / 100 = 2 reads inputStream,
            // while 404 / 100 = 4 reads errorStream. An error body that is not a JSON array then
            // fails parsing and takes the catch path.
            val inServerResponse: InputStream = BufferedInputStream(if (myConnection.responseCode / 100 == 2) myConnection.inputStream else myConnection.errorStream)
            val inString = inServerResponse.bufferedReader().readText()
            data = JSONArray(inString)
            Log.i("fetchSubscriptionList_success", "fetchSubscriptionList_success")
            Logger.leaveBreadcrumb("fetchSubscriptionList_success", null)
        } catch (e: Exception) {
            Log.i("fetchSubscriptionList_failed", e.toString())
            Logger.leaveBreadcrumb("fetchSubscriptionList_error", null)
            Logger.notifyError(e, null)
            // The inner try keeps the error path itself from throwing. If reading the status or
            // building ApiError fails, the generic message is used instead.
            try {
                error = ApiError(
                    context, url,
                    statusCode = if (deviceHasInternet()) myConnection.responseCode else null,
                    responseMessage = if (deviceHasInternet()) myConnection.responseMessage else null,
                    exception = e).errorMessage
            } catch (e: Exception) {
                error = context.getString(R.string.general_error)
            }
        } finally {
            myConnection.disconnect()
        }

        return data
    }

    /**
     * Same request-and-error pattern as fetchSubscriptionList, except the body must be a JSON
     * object. Only its "subscriptions" array is returned.
     */
    private fun fetchUserSettings(tokens: Tokens): JSONArray? {
        Log.i("fetchUserSettings", "fetchUserSettings")
        Logger.leaveBreadcrumb("fetchUserSettings", null)
        var data: JSONArray? = null
        val url = URL("https://selfserviceapi.telco.example/api/settings")
        val myConnection = url.makeHttpsURLConnection(tokens = tokens)

        Logger.leaveBreadcrumb("widget_fetch_user_settings", mutableMapOf(Pair("url", url.toString())))
        try {
            val inServerResponse: InputStream = BufferedInputStream(if (myConnection.responseCode / 100 == 2) myConnection.inputStream else myConnection.errorStream)
            val inString = BufferedReader(InputStreamReader(inServerResponse)).readText()
            // A missing "subscriptions" key throws JSONException. That lands in the catch, and the
            // merge then runs with no settings, so every subscription gets its default order.
            data = JSONObject(inString).getJSONArray("subscriptions")
            Log.i("fetchUserSettings_success", "fetchUserSettings_success")
            Logger.leaveBreadcrumb("fetchUserSettings_success", null)
        } catch (e: Exception) {
            Log.i("fetchUserSettings_error", e.toString())
            Logger.leaveBreadcrumb("fetchUserSettings_error", null)
            Logger.notifyError(e, null)
            try {
                error = ApiError(
                    context, url,
                    statusCode = if (deviceHasInternet()) myConnection.responseCode else null,
                    responseMessage = if (deviceHasInternet()) myConnection.responseMessage else null,
                    exception = e).errorMessage
            } catch (e: Exception) {
                error = context.getString(R.string.general_error)
            }
        } finally {
            myConnection.disconnect()
        }

        return data
    }

    /**
     * Stores its result directly in networkDetail instead of returning it. On failure
     * networkDetail keeps its previous value and only error changes.
     */
    private fun fetchNetworkDetails(tokens: Tokens) {
        Log.i("fetchNetworkDetails", "fetchNetworkDetails")
        Logger.leaveBreadcrumb("fetchNetworkDetails", null)
        val url = URL("https://selfserviceapi.telco.example/api/network/status")
        val myConnection = url.makeHttpsURLConnection(tokens = tokens)

        Logger.leaveBreadcrumb("widget_fetch_network_details", mutableMapOf(Pair("url", url.toString())))
        try {
            val inServerResponse: InputStream = BufferedInputStream(if (myConnection.responseCode / 100 == 2) myConnection.inputStream else myConnection.errorStream)
            val inString = BufferedReader(InputStreamReader(inServerResponse)).readText()
            val data = JSONArray(inString)
            networkDetail = if (data.length() > 0)
                // One NetworkDetails per array element. An element that is not an object throws
                // ClassCastException, which is handled by the same catch.
                Array(data.length()) { i -> NetworkDetails(data[i] as JSONObject) }
            else
                arrayOf(NetworkDetails()) // Empty response gives a single default entry
            Log.i("fetch_network_details_success", "fetch_network_details_success")
            Logger.leaveBreadcrumb("fetch_network_details_success", null)
        } catch (e: Exception) {
            Log.i("fetch_network_details_error", e.toString())
            Logger.leaveBreadcrumb("fetch_network_details_error", null)
            Logger.notifyError(e, null)
            try {
                error = ApiError(
                    context, url,
                    statusCode = if (deviceHasInternet()) myConnection.responseCode else null,
                    responseMessage = if (deviceHasInternet()) myConnection.responseMessage else null,
                    exception = e).errorMessage
            } catch (e: Exception) {
                error = context.getString(R.string.general_error)
            }
        } finally {
            myConnection.disconnect()
        }
    }

    /**
     * Exchanges the refresh token for new tokens. It returns true only on HTTP 200 after
     * overwriteTokens, and every other outcome returns false with error set. The connection is
     * opened before the token checks, so on the early returns it is never disconnected here.
     */
    private suspend fun refreshAccessTokens(tokens: Tokens): Boolean {
        Log.i("refreshAccessTokens", "refreshAccessTokens")
        Logger.leaveBreadcrumb("refreshAccessTokens", null)
        val url = URL("https://id.telco.example/oauth2/connect/token")
        // Passing tokens also attaches the current access token as a Bearer header to the token
        // request.
        val myConnection = url.makeHttpsURLConnection("POST", tokens)
        myConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        Logger.leaveBreadcrumb("widget_refresh_access_token", mutableMapOf(Pair("url", url.toString())))
        val refreshToken = tokens.refreshToken
        if (!refreshToken.isNullOrEmpty()) {
            val lastFailedRefreshToken = tokens.lastFailedRefreshToken
            if (lastFailedRefreshToken != null && lastFailedRefreshToken == refreshToken) {
                // This refresh token has already been rejected
                error = context.getString(R.string.must_log_in)
                return false
            }
            Log.i("refreshToken start call", "refreshToken start call")
            Logger.leaveBreadcrumb("refreshToken start call", null)
            try {
                // The refresh token is URL-encoded because the body is form-encoded, where
                // characters such as & or = would otherwise split fields.
                val refreshBody = "grant_type=refresh_token&refresh_token=${URLEncoder.encode(refreshToken, "UTF-8")}&client_id=YOUR_CLIENT_ID"
                val body = refreshBody.toByteArray(Charsets.UTF_8)
                // Writing the body sends the request. Reading responseCode next waits for the
                // server's reply.
                myConnection.outputStream.write(body, 0, body.size)
                val responseCode = myConnection.responseCode
                // Only exactly 200 counts as success. Any other code, including other 2xx codes,
                // is read from errorStream as a failure.
                if (responseCode == 200) {
                    val inServerResponse: InputStream = BufferedInputStream(myConnection.inputStream)
                    val inString = BufferedReader(InputStreamReader(inServerResponse)).readText()
                    val data = JSONObject(inString)
                    tokens.overwriteTokens(data)
                    Log.i("refreshToken done", "refreshToken done")
                    Logger.leaveBreadcrumb("refreshToken done", null)
                    return true
                }
                val inServerResponse: InputStream = BufferedInputStream(myConnection.errorStream)
                val inString = BufferedReader(InputStreamReader(inServerResponse)).readText()
                val data = JSONObject(inString)
                Log.i("refreshToken failed", "refreshToken failed")
                Logger.leaveBreadcrumb("refreshToken failed", null)
                Logger.notifyError(Exception("refreshToken failed"), null)
                // Only a 400 whose JSON error field is "invalid_grant" marks the token as
                // rejected. Saving it makes later makeRequest calls stop at the must-log-in check
                // until a different refresh token is stored. If the error key is missing,
                // getString throws into the catch.
                if (responseCode == 400 && "invalid_grant" == data.getString("error")) {
                    if (refreshToken.length > 0) tokens.saveLastFailedRefreshToken(refreshToken)
                    error = context.getString(R.string.must_log_in)
                } else
                    error = context.getString(R.string.general_error)
            } catch (e: Exception) {
                try {
                    Log.i("refreshToken expection", e.toString())
                    Logger.leaveBreadcrumb("refreshToken expection", null)
                    Logger.notifyError(e, null)
                    error = ApiError(
                        context, url,
                        statusCode = if (deviceHasInternet()) myConnection.responseCode else null,
                        responseMessage = if (deviceHasInternet()) myConnection.responseMessage else null,
                        exception = e).errorMessage
                } catch (e: Exception) {
                    error = context.getString(R.string.general_error)
                }
            }
            finally {
                myConnection.disconnect()
            }
        } else {
            // A missing refresh token yields the generic error, not the must-log-in message.
            Log.i("refreshToken.isNullOrEmpty", "refreshToken.isNullOrEmpty")
            error = context.getString(R.string.general_error)
        }
        return false
    }

    /**
     * Builds an unconnected connection with the JSON Accept header, correlation, install, client
     * and version headers, and matching 25-second connect and read timeouts. HttpsURLConnection
     * does not connect until a stream or the response code is requested, so callers can still add
     * headers afterwards.
     */
    private fun URL.makeHttpsURLConnection(httpMethod: String = "GET", tokens: Tokens? = null): HttpsURLConnection {
        val httpsURLConnection = openConnection() as HttpsURLConnection
        httpsURLConnection.setRequestProperty("Accept", "application/json")
        httpsURLConnection.setRequestProperty("X-Correlation-Id", CorrelationId.getCorrelationId())
        httpsURLConnection.setRequestProperty("X-Ice-Install-Id", appInstallId)
        httpsURLConnection.setRequestProperty("X-Ice-Client-Id", "YOUR_WIDGET_CLIENT_ID")
        httpsURLConnection.setRequestProperty("X-Ice-App-Version", versionProvider.getAppVersion())
        httpsURLConnection.connectTimeout = 25000
        httpsURLConnection.readTimeout = 25000

        if (tokens != null) {
            // The header uses whatever accessToken holds at build time, which is why fetches are
            // created only after a refresh.
            httpsURLConnection.setRequestProperty("Authorization", "Bearer ${tokens.accessToken}")
        }
        httpsURLConnection.requestMethod = httpMethod
        if (httpMethod == "POST") {
            // Without doOutput, asking for outputStream on the POST would fail, so the refresh
            // body could not be written.
            httpsURLConnection.doOutput = true
        }
        return httpsURLConnection
    }

    /**
     * True only when the active network reports NET_CAPABILITY_VALIDATED, meaning the system
     * confirmed it reaches the internet. No active network, no capabilities, or any thrown
     * exception all give false.
     */
    private fun deviceHasInternet(): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            if (network != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null) {
                    return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }
        }
        catch (e: Exception) {
            return false
        }
        return false
    }
}
