/*
 * Checks which user-facing text ApiError gives for each HTTP status and, when there is no status,
 * for each kind of exception, with the expected texts in English.
 */
package no.norsavik.app.widget

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import no.norsavik.app.widget.models.ApiError
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiErrorTest {
  private fun message(status: Int?, exception: Exception = IOException("failed")): String {
    // The default locale is set to English before each ApiError is built, so the texts compared
    // below are the English ones.
    Locale.setDefault(Locale.ENGLISH)
    // A null status also gives a null body; otherwise the body is "status N", so 404 passes
    // "status 404".
    return ApiError(RuntimeEnvironment.getApplication(), URL("https://selfserviceapi.telco.example/api/settings"),
      status, if (status == null) null else "status $status", exception).errorMessage
  }

  @Test
  fun statusCodesAndFailuresMapToTheirTexts() {
    assertEquals("The request was rejected.", message(400))
    // The same 400 with a JSONException gives the log-in-again text, so the exception is weighed
    // along with the status.
    assertEquals("Your login could not be renewed. Open the app to log in again.", message(400, JSONException("body")))
    assertEquals("Log in to the app to see your subscriptions.", message(401))
    assertEquals("You do not have access to these subscriptions.", message(403))
    assertEquals("The request timed out. Try again.", message(408))
    assertEquals("The request failed.", message(404))
    assertEquals("The service is unavailable right now.", message(500))
    // 503 gives the no-connection text, not the 500 text.
    assertEquals("No connection. Check your network.", message(503))
    assertEquals("The request timed out. Try again.", message(null, SocketTimeoutException()))
    assertEquals("No connection. Check your network.", message(null, UnknownHostException()))
    // With no status, a plain IOException gives the catch-all text.
    assertEquals("Something went wrong. Try again later.", message(null))
  }
}
