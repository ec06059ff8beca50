/*
 * Drives the home-screen widget end to end under Robolectric. A local HTTPS server from
 * SelfServiceStandIn serves subscription data from a JSON file, Bridge reaches the app's
 * NativeStorage module to save tokens, and HomeScreen places, resizes and reads widgets. Saving
 * tokens while the widget is enabled sends a "refresh" broadcast that fetches and renders, and
 * each test idles the main looper before it reads views. The tests cover update scheduling,
 * rendering of subscriptions and errors, token refresh, the worker, resizing, taps, the list item
 * service and the app-killed path.
 */
package no.norsavik.app.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpsServer
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import no.norsavik.app.MainActivity
import no.norsavik.app.R
import no.norsavik.app.RecordingPromise
import no.norsavik.app.nativestorage.NativeStorageModule
import no.norsavik.app.widget.models.Tokens
import no.norsavik.app.widget.utilities.Crypto
import no.norsavik.host.Bridge
import no.norsavik.host.HomeScreen
import no.norsavik.host.SelfServiceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val bridge = Bridge()
  private val app = bridge.app
  private val home = HomeScreen(app)
  /**
   * Replaced mid-test when failedRequestsShowTheirTexts stops and restarts the server.
   */
  private lateinit var server: HttpsServer

  @Before
  fun start() {
    // Each test gets a fresh server that reads the same JSON file, and stop closes it with no
    // delay.
    server = SelfServiceStandIn.start(Path.of("stubs/host/data/self-service.json"))
    // The widget keeps its last response in a companion, which outlives a test's application.
    ApiRequest.ApiResponse.subscriptionList = null
    ApiRequest.ApiResponse.networkDetail = null
    // scheduledUpdatesWaitForAValidatedNetworkButTapsDoNot replaces the network capabilities set
    // here with empty ones.
    HomeScreen.validatedNetwork(app)
  }

  @After
  fun stop() = server.stop(0)

  // Refresh tokens may hold "+", "/" and "=", which the token request's form body must encode.
  private fun logIn(access: String = "access-kari", refresh: String = "refresh+kari/=", expiresIn: Long = 3_600_000) {
    // The cast needs Bridge.module to find exactly one module named NativeStorage outside the core
    // package; single throws on none or several.
    val storage = bridge.module("NativeStorage") as NativeStorageModule
    // The expiry is absolute epoch milliseconds as a string: the default adds 3,600,000 to now,
    // one hour ahead, and expiresIn 0 makes the tokens already due.
    storage.saveTokensAndroid(access, refresh, (System.currentTimeMillis() + expiresIn).toString(), "id", RecordingPromise().promise)
  }

  /** Logs in again once the widget is placed: the save refreshes it, and this waits for the result. */
  private fun logInAgain(id: Int, access: String, refresh: String, expiresIn: Long = 3_600_000): List<String> {
    // The refresh broadcasts are counted before the save, so the loop below waits for a new one
    // and not one left by an earlier step.
    val refreshes = shadowOf(app).broadcastIntents.count { it.action == "refresh" }
    logIn(access, refresh, expiresIn)
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 10 ms for up to 5 s, since the broadcast may come after saveTokensAndroid
    // returns; on timeout it goes on and the assertion that follows decides.
    while (shadowOf(app).broadcastIntents.count { it.action == "refresh" } == refreshes && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // Runs the work posted to the main looper, so that the read below sees the pushed views.
    shadowOf(Looper.getMainLooper()).idle()
    return home.rendered(id)
  }

  private fun broadcast(action: String) {
    // An explicit intent, so only WidgetProvider receives the action.
    app.sendBroadcast(Intent(app, WidgetProvider::class.java).setAction(action))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Keys in this file are stored hashed, which is why the tests read and write them through
   * Crypto.applyHash.
   */
  private val prefs get() = app.getSharedPreferences(app.getString(R.string.widget_shared_preferences_key), Context.MODE_PRIVATE)

  @Test
  fun enablingSchedulesPeriodicUpdatesAndDisablingCancelsThem() {
    broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
    assertTrue(prefs.getBoolean(Crypto.applyHash("widget:is_enabled"), false))
    // single() also asserts that enabling queued exactly one piece of work under this unique name.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("widgetUpdateWork").get().single()
    assertEquals(WorkInfo.State.ENQUEUED, work.state)
    // The work repeats every 30 minutes, first runs after a 15-minute delay and needs a connected
    // network.
    assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo!!.repeatIntervalMillis)
    assertEquals(TimeUnit.MINUTES.toMillis(15), work.initialDelayMillis)
    assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

    broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
    assertFalse(prefs.getBoolean(Crypto.applyHash("widget:is_enabled"), true))
    // Disabling cancels the unique work, so its info stays and reports CANCELLED rather than
    // disappearing.
    assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("widgetUpdateWork").get().single().state)
  }

  @Test
  fun placedWidgetShowsTheActiveSubscriptionsInTheirOrder() {
    logIn()
    val id = home.place()
    // The body shows the first subscription: 15% of 10 GB left is 1.5 GB, which also sets the
    // progress bar to 15.
    assertEquals(listOf("Refresh", "Kari", "15%", " left", "1.5 GB left", "10 GB total"), home.shown(id))
    val body = home.view(id)
    assertEquals(15, body.findViewById<ProgressBar>(R.id.progressBar)!!.progress)
    val indicator = body.findViewById<ImageView>(R.id.indicator)!!
    assertEquals(View.VISIBLE, indicator.visibility)
    assertEquals(R.drawable.on_ice, shadowOf(indicator.drawable).createdFromResId)
    // The list holds the subscriptions after the first, in the served order: the tablet row with
    // its speed, then Ola.
    assertEquals(listOf(listOf("🚀", "Tablet", "100 Mbit/s"), listOf("Ola", "50%", " left")), home.rows(id))
  }

  @Test
  fun scheduledUpdatesWaitForAValidatedNetworkButTapsDoNot() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    // Empty capabilities mean the active network is not validated, so the update on placement must
    // not fetch.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
    logIn()
    // createWidget is used in place of home.place so that nothing waits for a render, leaving only
    // the header.
    val id = shadowOf(home.widgets).createWidget(WidgetProvider::class.java, R.layout.widget_container)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("Refresh"), home.shown(id))
    // A "refresh" broadcast, as a tap sends, fetches and renders even without a validated network.
    broadcast("refresh")
    assertEquals("Kari", home.rendered(id)[1])
  }

  @Test
  fun bodyShowsTheUnlimitedViewOrTheFirstSubscriptionsError() {
    logIn("access-tablet", "refresh-tablet")
    val id = home.place()
    // The tablet account's first subscription is unlimited, so the body shows its speed and usage
    // (5 GB used, 0 MB left) instead of a percentage.
    assertEquals(listOf("Refresh", "Nettbrett", "100", "Mbit/s", "5 GB", "used", "0 MB", "left"), home.shown(id))

    // When the first subscription's lookup fails, its generic error text takes the place of the
    // whole body.
    assertEquals(listOf("Refresh", "Something went wrong. Try again later."), logInAgain(id, "access-lookup-failed", "refresh-lookup-failed"))
  }

  @Test
  fun expiringTokenIsRefreshedAndSavedFirst() {
    // Five minutes to expiry is close enough that the tokens are refreshed and saved before the
    // subscriptions are fetched.
    logIn(expiresIn = 5 * 60_000)
    val id = home.place()
    assertEquals("Kari", home.shown(id)[1])
    val tokens = Tokens(app, prefs)
    assertNotEquals("access-kari", tokens.accessToken)
    assertNotEquals("refresh+kari/=", tokens.refreshToken)
    // The refreshed expiry lies more than 50 minutes ahead, well past the five minutes the old
    // tokens had.
    assertTrue(tokens.expiresAt > System.currentTimeMillis() + 50 * 60_000)

    // With 20 minutes left, no refresh happens, so the access token saved here stays as given.
    logInAgain(id, "access-tablet", "refresh-tablet", expiresIn = 20 * 60_000)
    assertEquals("access-tablet", Tokens(app, prefs).accessToken)
  }

  @Test
  fun withoutUsableTokensTheWidgetAsksToLogIn() {
    // With no saved tokens, the widget shows the log-in text without making a request.
    val id = home.place()
    assertEquals(listOf("Refresh", "Log in to the app to see your subscriptions."), home.shown(id))

    // Already-expired tokens with a refresh token the server does not know give the log-in text,
    // and that refresh token is kept as the last failed one.
    assertEquals(listOf("Refresh", "Log in to the app to see your subscriptions."), logInAgain(id, "access-kari", "refresh-unknown", expiresIn = 0))
    assertEquals("refresh-unknown", Tokens(app, prefs).lastFailedRefreshToken)
  }

  @Test
  fun failedRequestsShowTheirTexts() {
    // A revoked access token gives the same text that ApiErrorTest expects for a 401.
    logIn("access-revoked")
    val id = home.place()
    assertEquals(listOf("Refresh", "Log in to the app to see your subscriptions."), home.shown(id))

    // An account with no subscriptions gets its own text rather than an empty list.
    assertEquals(listOf("Refresh", "No subscriptions found."), logInAgain(id, "access-ended", "refresh-ended"))

    // With the server stopped, the request fails without a status, which gives the catch-all text.
    server.stop(0)
    assertEquals(listOf("Refresh", "Something went wrong. Try again later."), logInAgain(id, "access-kari", "refresh+kari/="))
    // The server is restarted so that stop in @After has a running server to close.
    server = SelfServiceStandIn.start(Path.of("stubs/host/data/self-service.json"))
  }

  @Test
  fun workerRendersEveryPlacedWidget() {
    logIn()
    val first = home.place()
    val second = home.place()
    // Without the enabled flag the save below refreshes nothing, so only the worker renders.
    prefs.edit().putBoolean(Crypto.applyHash("widget:is_enabled"), false).commit()
    logIn("access-tablet", "refresh-tablet")
    val workManager = WorkManagerImpl.getInstance(app)
    // Hand-built parameters: a random id, empty input, no tags, run attempt 1, generation 0, and
    // the executors and worker factory of the test WorkManager. The progress and foreground
    // updaters throw, so any call to either fails the test.
    val parameters = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
      workManager.configuration.executor, workManager.workTaskExecutor, workManager.configuration.workerFactory,
      { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() })
    // doWork is a suspend function called directly, outside WorkManager's scheduling, so
    // runBlocking waits for it, and it must report success.
    assertEquals(ListenableWorker.Result.success(), runBlocking { UpdateApiWorker(app, parameters).doWork() })
    shadowOf(Looper.getMainLooper()).idle()
    // Both placed widgets now show the tablet account, which only the worker could have fetched.
    assertEquals("Nettbrett", home.shown(first)[1])
    assertEquals("Nettbrett", home.shown(second)[1])
  }

  @Test
  fun resizeRendersTheLastResultAtTheNewSize() {
    logIn()
    val id = home.place()
    // At 200 by 100 the body keeps only the header, name and percentage; growing to 300 by 200
    // restores the full body from the cached result, with no new fetch.
    home.resize(id, 200, 100)
    assertEquals(listOf("Refresh", "Kari", "15%"), home.shown(id))
    home.resize(id, 300, 200)
    assertEquals(listOf("Refresh", "Kari", "15%", " left", "1.5 GB left", "10 GB total"), home.shown(id))
  }

  @Test
  fun widgetsRenderAtTheirOwnSizesAndAFailedPushBlocksNoLaterRendering() {
    logIn()
    val small = home.place()
    val large = home.place()
    // The cached list from the fetch made on placement, so it is non-null here.
    val subscriptions = ApiRequest.ApiResponse.subscriptionList!!
    // As a refresh does: every widget's size is set before any of them renders.
    val managers = listOf(ViewManager(app, home.widgets, small, 200, 100), ViewManager(app, home.widgets, large, 300, 200))
    managers.forEach { it.setMeasurements() }
    managers.forEach { it.populate(subscriptions) }
    assertEquals(listOf("Refresh", "Kari", "15%"), home.shown(small))
    assertEquals(listOf("Refresh", "Kari", "15%", " left", "1.5 GB left", "10 GB total"), home.shown(large))

    // A widget removed while it renders: the home screen refuses its views.
    ViewManager(app, home.widgets, large + 100, 300, 200).populate(subscriptions)
    // large + 100 names no placed widget, so the push above was refused, yet this resize still
    // renders.
    home.resize(large, 200, 100)
    assertEquals(listOf("Refresh", "Kari", "15%"), home.shown(large))
  }

  @Test
  fun tapsOnBodyFooterAndRowsOpenTheApp() {
    logIn()
    val id = home.place()
    val view = home.view(id)
    // Taps the body, the footer and the list row at position 1 in turn, and each must start
    // MainActivity.
    for (tap in listOf<() -> Unit>(
      { view.findViewById<View>(R.id.body)!!.performClick() },
      { view.findViewById<View>(R.id.footer)!!.performClick() },
      { view.findViewById<ListView>(R.id.subscriptionList)!!.run { performItemClick(getChildAt(1), 1, getItemIdAtPosition(1)) } },
    )) {
      tap()
      shadowOf(Looper.getMainLooper()).idle()
      // nextStartedActivity removes the intent it returns, so each tap is checked against its own
      // start.
      assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
  }

  @Test
  fun listItemServiceGivesTheSameRows() {
    logIn()
    val id = home.place()
    // The extras carry the subscriptions after the first, the ones the list shows, because the
    // first goes to the body.
    val intent = Intent(app, ListItemService::class.java).putExtra("extrasBundle", Bundle().apply {
      putParcelableArrayList("subscriptionList", ArrayList(ApiRequest.ApiResponse.subscriptionList!!.drop(1)))
    })
    // A round trip through a Parcel makes the service unparcel the list as it would from another
    // process; the class loader is set so the app's Parcelable classes can be found.
    val parcel = Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
    val received = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(app.classLoader) }
    val factory = Robolectric.buildService(ListItemService::class.java, received).create().get().onGetViewFactory(received)!!
    // Each factory view is inflated into a FrameLayout, and its texts must match the rows rendered
    // on the home screen.
    assertEquals(home.rows(id), (0 until factory.count).map { HomeScreen.texts(factory.getViewAt(it)!!.apply(app, FrameLayout(app))) })
    // The item ids are 12 and 14, not the positions 0 and 1.
    assertEquals(listOf(12L, 14L), (0 until factory.count).map { factory.getItemId(it) })
  }

  @Test
  fun appKilledSendsKillWhichUpdatesAnEnabledWidget() {
    logIn()
    val id = home.place()
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // With exact alarms allowed, removing the task schedules an alarm whose PendingIntent carries
    // "kill" instead of broadcasting it.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    Robolectric.buildService(OnAppKilledService::class.java).create().get().onTaskRemoved(null)
    assertEquals("kill", shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.action)

    // The flag is cleared, so the save below and the "kill" broadcasts that follow update nothing.
    prefs.edit().putBoolean(Crypto.applyHash("widget:is_enabled"), false).commit()
    logIn("access-tablet", "refresh-tablet")
    // Exact alarms are denied from here on.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    Robolectric.buildService(OnAppKilledService::class.java).create().get().onTaskRemoved(null)
    Robolectric.buildService(OnAppKilledJobService::class.java).create().get().onStartJob(null)
    val deadline = System.currentTimeMillis() + 5000
    // The two calls above are expected to give two "kill" broadcasts, which may arrive late, so
    // this polls every 20 ms for up to 5 s.
    while (shadowOf(app).broadcastIntents.count { it.action == "kill" } < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == "kill" })
    // The widget is disabled, so neither "kill" broadcast rendered the tablet account.
    assertEquals("Kari", home.shown(id)[1])

    prefs.edit().putBoolean(Crypto.applyHash("widget:is_enabled"), true).commit()
    // With the flag set again, a "kill" broadcast fetches with the saved tablet tokens and renders
    // the result.
    broadcast("kill")
    assertEquals("Nettbrett", home.rendered(id)[1])
  }
}
