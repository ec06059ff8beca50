/*
 * Exposes eSIM checks and profile download to React Native. downloadEsimProfile stores the
 * caller's promise in downloadEsimPromise and hands EuiccManager a broadcast PendingIntent for
 * ACTION_DOWNLOAD_SUBSCRIPTION, and the receiver registered in init settles that promise when the
 * result arrives. A resolvable error opens the system resolution screen with the same callback, so
 * the promise stays pending until a later broadcast; other results reject it with codes read from
 * the intent extras. Each settle path clears the stored promise, and invalidate unregisters the
 * receiver when the module is torn down.
 */
package no.norsavik.app.nativeesim

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.telephony.euicc.DownloadableSubscription
import android.telephony.euicc.EuiccManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

import no.norsavik.app.FlagBuilder
import no.norsavik.app.specs.NativeEsimSpec

class NativeEsimModule(reactContext: ReactApplicationContext) : NativeEsimSpec(reactContext) {
  /**
   * Holds the promise of the download in flight between downloadEsimProfile and its result
   * broadcast; while it is null, a broadcast settles nothing.
   */
  var downloadEsimPromise: Promise? = null

  val receiver: BroadcastReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // resultCode is the BroadcastReceiver's own result code, set by whoever sends the
        // PendingIntent, not an intent extra; any code other than the three known ones is handled
        // as an unresolvable error.
        when (resultCode) {
          EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK ->
            {
              downloadEsimPromise?.resolve(true)
              cleanupDownloadEsim()
            }

          EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR ->
            {
              // The promise is left pending here because the resolution screen reports back
              // through the same broadcast action.
              handleResolvableError(intent)
            }

          EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR ->
            {
              handleUnresolvableError(intent)
            }

          else ->
            {
              handleUnresolvableError(intent)
            }
        }
      }
    }

  init {
    // Registered once for the module's lifetime rather than per download; RECEIVER_NOT_EXPORTED
    // stops other apps from delivering this action, and the callback intents are also pinned to
    // this package.
    ContextCompat.registerReceiver(
      reactContext,
      receiver,
      IntentFilter(ACTION_DOWNLOAD_SUBSCRIPTION),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  override fun invalidate() {
    super.invalidate()
    // A reload makes a new module; this one's receiver goes with it.
    reactApplicationContext.unregisterReceiver(receiver)
  }

  private fun prepareEsimDownload(promise: Promise) {
    downloadEsimPromise = promise
  }

  private fun cleanupDownloadEsim() {
    downloadEsimPromise = null
  }

  private fun handleResolvableError(intent: Intent?) {
    // Relies on an EuiccManager being available; this handler runs only after downloadEsimProfile
    // has already checked for one.
    val euiccManager = getDefaultEuiccManager()!!
    val callbackIntent = Intent(ACTION_DOWNLOAD_SUBSCRIPTION)
    callbackIntent.setPackage(reactApplicationContext.packageName)
    // Same action, package and request code 0 as in downloadEsimProfile, so the outcome of the
    // resolution comes back to the same receiver.
    val callbackPendingIntent =
      PendingIntent.getBroadcast(
        reactApplicationContext,
        0,
        callbackIntent,
        FlagBuilder.GetUpdateCurrentFlag(true)
      )

    try {
      // Let the user resolve the error
      euiccManager.startResolutionActivity(reactApplicationContext.currentActivity, 0, intent, callbackPendingIntent)
    } catch (e: Exception) {
      // If the resolution screen cannot be started, the download ends here and the stored promise
      // is rejected and cleared.
      downloadEsimPromise?.reject(ERROR_OPEN_SYSTEM_GUI_TO_RESOLVE_ESIM_REQUEST, e.message)
      cleanupDownloadEsim()
    }
  }

  private fun handleUnresolvableError(intent: Intent?) {
    // With no intent there are no extras to read, so the rejection carries only the error code as
    // its message.
    if (intent != null) {
      val userInfo = makeUserInfo(intent)
      val operationCode = userInfo.getInt(KEY_OPERATION_CODE)
      val detailedCode = userInfo.getInt(KEY_DETAILED_CODE)
      // Example: operation code 5 and detailed code 12 give the message "... OperationCode: 5
      // DetailedCode: 12", and the whole userInfo map goes along as the error's user info.
      downloadEsimPromise?.reject(
        ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR,
        "$ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR OperationCode: $operationCode DetailedCode: $detailedCode",
        userInfo
      )
    } else {
      downloadEsimPromise?.reject(ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR, ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR)
    }

    // Cleared after rejecting in both branches, so the next download starts without a stale
    // promise.
    cleanupDownloadEsim()
  }

  private fun makeUserInfo(intent: Intent): WritableMap {
    // Missing extras read as 0, so a 0 in the map can mean either an absent extra or a real zero
    // code.
    val detailedCode =
      intent.getIntExtra(
        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE,
        0
      )
    val operationCode =
      intent.getIntExtra(
        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE,
        0
      )

    val userInfo = Arguments.createMap()
    userInfo.putInt(KEY_DETAILED_CODE, detailedCode)
    userInfo.putInt(KEY_OPERATION_CODE, operationCode)

    // SM-DX failures carry two string codes instead of a numeric error code, so the map gets one
    // shape or the other; absent strings are left out rather than stored as null.
    if (operationCode == EuiccManager.OPERATION_SMDX_SUBJECT_REASON_CODE) {
      val smdxSubjectCode =
        intent.getStringExtra(
          EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE
        )
      val smdxReasonCode =
        intent.getStringExtra(
          EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE
        )

      if (smdxSubjectCode != null) {
        userInfo.putString(KEY_SMDX_SUBJECT_CODE, smdxSubjectCode)
      }

      if (smdxReasonCode != null) {
        userInfo.putString(KEY_SMDX_REASON_CODE, smdxReasonCode)
      }
    } else {
      val errorCode =
        intent.getIntExtra(
          EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE,
          0
        )
      userInfo.putInt(KEY_ERROR_CODE, errorCode)
    }

    return userInfo
  }

  private fun getDefaultEuiccManager(): EuiccManager? {
    // Returns null when the system offers no eUICC service at all, which callers treat as no eSIM
    // support.
    var euiccManager = reactApplicationContext.getSystemService(Context.EUICC_SERVICE) as EuiccManager?
      ?: return null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val tm = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      try {
        // From Q on, the manager is bound to the default card; a negative card id keeps the
        // default manager, and a NullPointerException from this lookup does the same.
        val cardId = tm.cardIdForDefaultEuicc
        if (cardId >= 0) {
          euiccManager = euiccManager.createForCardId(cardId)
        }
      } catch (e: NullPointerException) {
        // no-op
      }
    }
    return euiccManager
  }

  override fun supportEsim(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val euiccManager = getDefaultEuiccManager()
      // Needs both a manager and isEnabled; below P no check is made and true is returned.
      euiccManager != null && euiccManager.isEnabled
    } else {
      true
    }

  override fun hasCarrierPermission(): Boolean {
    val tm = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return tm.hasCarrierPrivileges()
  }

  override fun downloadEsimProfile(activationCode: String?, promise: Promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val euiccManager = getDefaultEuiccManager()
      if (euiccManager == null) {
        promise.reject(ERROR_NO_ESIM_SUPPORT_DUE_TO_MISSING_EUICC, ERROR_NO_ESIM_SUPPORT_DUE_TO_MISSING_EUICC)
        return
      }
      if (!euiccManager.isEnabled) {
        promise.reject(ERROR_NO_ESIM_SUPPORT_DUE_TO_EUICC_NOT_ENABLED, ERROR_NO_ESIM_SUPPORT_DUE_TO_EUICC_NOT_ENABLED)
        return
      }

      // Stored before the download is requested, because the receiver can only settle a promise
      // that is already stored.
      prepareEsimDownload(promise)

      val callbackIntent = Intent(ACTION_DOWNLOAD_SUBSCRIPTION)
      callbackIntent.setPackage(reactApplicationContext.packageName)
      val subscription = DownloadableSubscription.forActivationCode(activationCode)
      val callbackPendingIntent =
        PendingIntent.getBroadcast(
          reactApplicationContext,
          0,
          callbackIntent,
          FlagBuilder.GetUpdateCurrentFlag(true)
        )
      try {
        // The boolean switches to the profile right after download; the outcome arrives at the
        // receiver, not as a return value.
        euiccManager.downloadSubscription(subscription, true, callbackPendingIntent)
      } catch (e: Exception) {
        // A failure thrown while requesting the download is reported at once, and the stored
        // promise is cleared.
        promise.reject(ERROR_EUICC_DOWNLOAD_REQUESTED_INITIALISATION_ERROR, e.message)
        cleanupDownloadEsim()
      }
    } else {
      promise.reject(ERROR_NO_ESIM_SUPPORT_DUE_TO_API_LEVEL, ERROR_NO_ESIM_SUPPORT_DUE_TO_API_LEVEL)
    }
  }

  override fun hasEsimCapability(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val packageManager = reactApplicationContext.packageManager
      // Reports only whether the device declares the eUICC feature, unlike supportEsim, which also
      // needs an enabled manager.
      packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC)
    } else {
      false
    }

  companion object {
    const val NAME = "NativeEsim"

    const val KEY_DETAILED_CODE = "detailedCode"
    const val KEY_OPERATION_CODE = "operationCode"
    const val KEY_SMDX_SUBJECT_CODE = "smdxSubjectCode"
    const val KEY_SMDX_REASON_CODE = "smdxReasonCode"
    const val KEY_ERROR_CODE = "errorCode"

    /**
     * Shared by the registered filter and both callback intents; all three must match for results
     * to reach the receiver.
     */
    const val ACTION_DOWNLOAD_SUBSCRIPTION = "no.norsavik.app.download_subscription"

    const val ERROR_NO_ESIM_SUPPORT_DUE_TO_API_LEVEL = "ERROR_NO_ESIM_SUPPORT_DUE_TO_API_LEVEL"
    const val ERROR_NO_ESIM_SUPPORT_DUE_TO_MISSING_EUICC = "ERROR_NO_ESIM_SUPPORT_DUE_TO_MISSING_EUICC"
    const val ERROR_NO_ESIM_SUPPORT_DUE_TO_EUICC_NOT_ENABLED = "ERROR_NO_ESIM_SUPPORT_DUE_TO_EUICC_NOT_ENABLED"
    const val ERROR_OPEN_SYSTEM_GUI_TO_RESOLVE_ESIM_REQUEST = "ERROR_OPEN_SYSTEM_GUI_TO_RESOLVE_ESIM_REQUEST"
    const val ERROR_EUICC_DOWNLOAD_REQUESTED_INITIALISATION_ERROR =
      "ERROR_EUICC_DOWNLOAD_REQUESTED_INITIALISATION_ERROR"
    const val ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR =
      "ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR"
  }

  override fun getName(): String = NAME
}
