/*
 * Calls each NativeAndroidLinkingModule method with a RecordingPromise, then reads the intent that
 * Robolectric recorded as started from the application, since no activity is resumed here. It
 * checks the action, data and extras that each screen is opened with. It checks that the SMS
 * intent names the default SMS package only when asked. It checks that, with activity checks on,
 * each method rejects exactly once with ERROR_NO_ACTIVITY and starts nothing.
 */
package no.norsavik.app.nativeandroidlinking

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import no.norsavik.host.Bridge
import no.norsavik.app.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephony

@RunWith(RobolectricTestRunner::class)
class NativeAndroidLinkingModuleTest {
  private val bridge = Bridge()
  private val linking = bridge.module("NativeAndroidLinking") as NativeAndroidLinkingModule

  private fun call(open: (RecordingPromise) -> Unit): Pair<RecordingPromise, Intent?> {
    val promise = RecordingPromise().also(open)
    return promise to shadowOf(bridge.app).nextStartedActivity
  }

  @Test
  fun localeSettingsOpenForThisApp() {
    val (promise, intent) = call { linking.openAppLocaleSettings(it.promise) }
    assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, intent!!.action)
    assertEquals(Uri.parse("package:no.norsavik.app"), intent.data)
    assertEquals(true, promise.resolved)
  }

  @Test
  fun notificationSettingsOpenForThisApp() {
    val (promise, intent) = call { linking.openAppPushSettings(it.promise) }
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent!!.action)
    assertEquals("no.norsavik.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertEquals(true, promise.resolved)
  }

  @Test
  fun smsComposerGetsAddressAndBodyInTheDefaultAppWhenAsked() {
    val (promise, intent) = call { linking.openSms("+4799999999", "STOP", false, it.promise) }
    assertEquals(Intent.ACTION_SENDTO, intent!!.action)
    assertEquals("smsto", intent.data!!.scheme)
    assertEquals("+4799999999", intent.data!!.schemeSpecificPart)
    assertEquals("STOP", intent.getStringExtra("sms_body"))
    // The default SMS package is looked up only when preselection is asked for, so no package is
    // set here.
    assertNull(intent.`package`)
    assertEquals(true, promise.resolved)

    // From now on, Robolectric's telephony shadow reports this package as the default SMS app,
    // which the next call then copies into its intent.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms")
    val (_, preselected) = call { linking.openSms("1999", "HI", true, it.promise) }
    assertEquals("com.example.sms", preselected!!.`package`)
  }

  @Test
  fun screensThatNothingCanOpenReject() {
    // With activity checks on, a start that nothing resolves throws ActivityNotFoundException, and
    // the module turns it into a rejection.
    shadowOf(bridge.app).checkActivities(true)
    listOf<(RecordingPromise) -> Unit>(
      { linking.openAppLocaleSettings(it.promise) },
      { linking.openAppPushSettings(it.promise) },
      { linking.openSms("1999", "HI", false, it.promise) },
    ).forEach { open ->
      val (promise, intent) = call(open)
      assertNull(intent)
      assertEquals(NativeAndroidLinkingModule.ERROR_NO_ACTIVITY, promise.rejection!!.getString("code"))
      // settled counts resolves and rejects alike, so 1 shows that the promise was not resolved as
      // well as rejected.
      assertTrue(promise.settled == 1)
    }
  }
}
