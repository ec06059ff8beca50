/*
 * Calls FacebookModule.openMessenger with a resumed Robolectric activity, then reads the intent
 * that the activity was asked to start. With Messenger installed, the thread link goes to that
 * package. Without it the store link is tried first, then the web link. Without a current activity
 * nothing starts.
 */
package no.norsavik.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import no.norsavik.host.Bridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FacebookModuleTest {
  private val bridge = Bridge()
  private val facebook = bridge.module("FacebookModule") as FacebookModule
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val packageManager = shadowOf(bridge.app.packageManager)

  private fun open(): Intent? {
    // onHostResume makes the activity current, and the started intent is then read from it.
    bridge.context.onHostResume(activity)
    facebook.openMessenger("norsavik")
    return shadowOf(activity).nextStartedActivity
  }

  private fun handle(scheme: String, packageName: String) {
    val component = ComponentName(packageName, "$packageName.Main")
    // Adds an activity in the named package whose VIEW filter takes the scheme, so links with that
    // scheme resolve once activity checks are on.
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme(scheme)
    })
  }

  @Test
  fun messengerOpensTheThreadWhenInstalled() {
    packageManager.installPackage(PackageInfo().apply { packageName = "com.facebook.orca" })
    val intent = open()!!
    assertEquals("com.facebook.orca", intent.`package`)
    assertEquals("http://m.me/norsavik?ref=app", intent.dataString)
  }

  @Test
  fun withoutMessengerThePlayStoreThenTheBrowserOpens() {
    assertEquals("market://details?id=com.facebook.orca", open()!!.dataString)

    // From here on, a start that no activity resolves throws instead of being recorded, so each
    // fallback is reached only when the link before it has no handler.
    shadowOf(bridge.app).checkActivities(true)
    handle("https", "browser")
    assertEquals("https://www.facebook.com/messages/t/norsavik", open()!!.dataString)

    packageManager.installPackage(PackageInfo().apply { packageName = "com.facebook.orca" })
    handle("market", "store")
    // Messenger is installed but nothing in it handles the http link, so the store link is chosen
    // again now that a market handler exists.
    assertEquals("market://details?id=com.facebook.orca", open()!!.dataString)
  }

  @Test
  fun nothingOpensWithoutACurrentActivity() {
    facebook.openMessenger("norsavik")
    assertNull(shadowOf(bridge.app).nextStartedActivity)
  }
}
