/*
 * Checks MainApplication and MainActivity under Robolectric. It covers the order of native modules
 * in the app's packages after the core one, and the single EmojiView manager. It also covers the
 * activity's fragment factory, its navigation bar colour and how long OnAppKilledService runs.
 * Then come the widget refresh sent on a locale change and Timber's Bugsnag tree. The Bugsnag
 * events are gathered by a global onError callback. The same callback also shows Logger's
 * correlation id on errors and breadcrumbs.
 */
package no.norsavik.app

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Event
import com.bugsnag.android.Severity
import com.facebook.react.shell.MainReactPackage
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import java.util.Locale
import no.norsavik.app.widget.OnAppKilledService
import no.norsavik.app.widget.WidgetProvider
import no.norsavik.app.widget.utilities.CorrelationId
import no.norsavik.app.widget.utilities.Logger
import no.norsavik.host.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  /**
   * The cast succeeds only because Robolectric builds the application that the manifest names.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun packagesGiveEveryModuleAndTheEmojiView() {
    val bridge = Bridge()
    val packages = bridge.packages()
    assertTrue(packages[0] is MainReactPackage)
    val appPackages = packages.drop(1)
    // The order is checked too: modules come out package by package, in the order that the
    // packages are listed.
    assertEquals(
      listOf("NativeStorage", "NativeAndroidLinking", "FacebookModule", "PhoneCallsModule", "NativeEsim"),
      appPackages.flatMap { it.createNativeModules(bridge.context) }.map { it.name })
    assertEquals(listOf("EmojiView"), appPackages.flatMap { it.createViewManagers(bridge.context) }.map { it.name })
  }

  @Test
  fun mainActivityStartsTheAppKilledServiceUntilDestroyed() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
    // setup() takes the activity through resume, so the service must already have been started by
    // then.
    assertEquals(OnAppKilledService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    controller.destroy()
    assertEquals(OnAppKilledService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun newLocaleSetsTheDefaultAndRefreshesTheWidgetOnce() {
    // A night-mode change leaves the locale as it was, so no widget refresh is broadcast.
    app.onConfigurationChanged(Configuration(app.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES })
    assertTrue(shadowOf(app).broadcastIntents.isEmpty())

    val config = Configuration(app.resources.configuration).apply { setLocale(Locale("nb", "NO")) }
    app.onConfigurationChanged(config)
    assertEquals(Locale("nb", "NO"), Locale.getDefault())
    val refresh = shadowOf(app).broadcastIntents.single()
    assertEquals("refresh", refresh.action)
    assertEquals(WidgetProvider::class.java.name, refresh.component!!.className)

    // Passing the same locale again sends nothing more, because the refresh fires only when the
    // locale changes.
    app.onConfigurationChanged(config)
    assertEquals(1, shadowOf(app).broadcastIntents.size)
  }

  @Test
  fun timberErrorsWithAThrowableReachBugsnagWithTheirSeverity() {
    // Timber's forest outlives each test's application: keep only the tree that this one planted.
    val planted = Timber.forest().last()
    assertTrue(planted is BugsnagTree)
    // Clearing and re-planting leaves this tree as the only one, so each Timber call reaches
    // Bugsnag at most once.
    Timber.uprootAll()
    Timber.plant(planted)
    val events = mutableListOf<Event>()
    // Global callbacks run before the one that each notify passes, so the events are read afterwards.
    Bugsnag.addOnError { event -> events.add(event); true }
    Timber.w(IllegalStateException("warned"), "with throwable")
    Timber.e("without throwable")
    Timber.log(Log.ERROR, IllegalStateException("failed"))
    // Only the two calls with a throwable become events; Timber.e without one is not reported.
    assertEquals(listOf(Severity.WARNING, Severity.ERROR), events.map { it.severity })
    assertEquals("store", events[0].app.releaseStage)
    assertEquals("5.22.1", events[0].app.version)

    Logger.notifyError(Exception("widget"))
    // Logger's error is the third event and carries the current correlation id under ERROR
    // METADATA.
    assertEquals(CorrelationId.getCorrelationId(), events[2].getMetadata("ERROR METADATA", "correlationId"))
    Logger.leaveBreadcrumb("crumb", null)
    assertEquals(CorrelationId.getCorrelationId(), Bugsnag.getBreadcrumbs().last().metadata!!["correlationId"])
  }
}
