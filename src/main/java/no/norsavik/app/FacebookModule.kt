/*
 * Opens a Messenger conversation from JavaScript, trying in turn the installed Messenger app, its
 * Play Store listing and then the web page. Each step that throws ActivityNotFoundException falls
 * through to the next. Nothing happens when no activity is current.
 */
package no.norsavik.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Package name used both for the install check and to aim the intent at Messenger.
 */
private const val PACKAGE_NAME = "com.facebook.orca"

class FacebookModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "FacebookModule"

  @ReactMethod
  fun openMessenger(thread: String) {
    currentActivity?.apply {
      // An app that is installed but cannot take the intent still leads to the store, via the
      // catch in openMessengerApp.
      if (hasMessengerInstalled(this)) openMessengerApp(this, thread)
      else openMessengerInPlayStore(this, thread)
    }
  }

  private fun hasMessengerInstalled(context: Context) =
    try {
      // Throws NameNotFoundException when the package is absent, which becomes false.
      context.packageManager.getPackageInfo(PACKAGE_NAME, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }

  private fun openMessengerApp(context: Activity, thread: String) {
    try {
      val intent = Intent()
      // Setting the package limits the view intent to Messenger, so a browser cannot take the
      // link.
      intent.setPackage(PACKAGE_NAME)
      intent.action = Intent.ACTION_VIEW
      intent.data = Uri.parse("http://m.me/$thread?ref=app")
      context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      openMessengerInPlayStore(context, thread)
    }
  }

  private fun openMessengerInPlayStore(context: Context, thread: String) {
    try {
      startViewUri(context, "market://details?id=$PACKAGE_NAME")
    } catch (e: ActivityNotFoundException) {
      openMessengerInBrowser(context, thread)
    }
  }

  private fun openMessengerInBrowser(context: Context, thread: String) {
    // This is the last step: an ActivityNotFoundException here is not caught and passes to the
    // caller.
    startViewUri(context, "https://www.facebook.com/messages/t/$thread")
  }

  private fun startViewUri(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context.startActivity(intent)
  }
}
