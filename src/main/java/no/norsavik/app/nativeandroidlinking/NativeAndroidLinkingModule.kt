package no.norsavik.app.nativeandroidlinking

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.provider.Telephony

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import no.norsavik.app.specs.NativeAndroidLinkingSpec

/**
 * Opens system screens and the SMS app for JavaScript. Each call resolves once the screen is
 * started and rejects when no activity can take the intent.
 */
class NativeAndroidLinkingModule(reactContext: ReactApplicationContext) : NativeAndroidLinkingSpec(reactContext) {
  override fun openAppLocaleSettings(promise: Promise) {
    start(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", reactApplicationContext.packageName, null)), promise)
  }

  override fun openAppPushSettings(promise: Promise) {
    start(
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName),
      promise
    )
  }

  override fun openSms(address: String, body: String, isPreselectDefaultApp: Boolean, promise: Promise) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", address, null)).putExtra("sms_body", body)
    if (isPreselectDefaultApp) {
      intent.setPackage(Telephony.Sms.getDefaultSmsPackage(reactApplicationContext))
    }
    start(intent, promise)
  }

  private fun start(intent: Intent, promise: Promise) {
    // Without a current activity the screen opens in a task of its own.
    val activity = reactApplicationContext.currentActivity
    try {
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(true)
    } catch (e: ActivityNotFoundException) {
      promise.reject(ERROR_NO_ACTIVITY, e.message, e)
    }
  }

  companion object {
    const val ERROR_NO_ACTIVITY = "ERROR_NO_ACTIVITY"
  }
}
