/*
 * Runs NativeEsimModule against Robolectric's EuiccManager, TelephonyManager and package manager
 * shadows. download calls downloadEsimProfile and then drains the main looper, so the result
 * broadcast reaches the module before the promise is read. A rejection carries a code plus a
 * userInfo map. The map holds the operation, error and detailed codes or, for SM-DX failures, the
 * subject and reason codes. The device's answer depends on the activation code, as the cases below
 * show.
 */
package no.norsavik.app.nativeesim

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.euicc.EuiccManager
import no.norsavik.host.Bridge
import no.norsavik.app.RecordingPromise
import no.norsavik.app.nativeesim.NativeEsimModule.Companion.ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR
import no.norsavik.host.EuiccStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEuiccManager

@RunWith(RobolectricTestRunner::class)
class NativeEsimModuleTest {
  private val bridge = Bridge()
  private val esim = bridge.module("NativeEsim") as NativeEsimModule
  private val euicc = Shadow.extract<ShadowEuiccManager>(bridge.app.getSystemService(EuiccManager::class.java))
  private val telephony = shadowOf(bridge.app.getSystemService(TelephonyManager::class.java))

  private fun download(code: String): RecordingPromise {
    val promise = RecordingPromise().also { esim.downloadEsimProfile(code, it.promise) }
    shadowOf(Looper.getMainLooper()).idle()
    return promise
  }

  private fun userInfo(promise: RecordingPromise) = promise.rejection!!.getMap("userInfo")!!

  @Test
  fun capabilityChecksFollowTheDevice() {
    // A fresh device has no enabled eUICC, no EUICC feature and no carrier privileges, so all
    // three checks start false.
    assertFalse(esim.supportEsim())
    assertFalse(esim.hasEsimCapability())
    assertFalse(esim.hasCarrierPermission())
    euicc.setIsEnabled(true)
    shadowOf(bridge.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC, true)
    telephony.setHasCarrierPrivileges(true)
    assertTrue(esim.supportEsim())
    assertTrue(esim.hasEsimCapability())
    assertTrue(esim.hasCarrierPermission())
  }

  @Test
  fun acceptedActivationCodeResolvesTrue() {
    euicc.setIsEnabled(true)
    telephony.setHasCarrierPrivileges(true)
    // The code has the LPA:1 form, with an SM-DP+ address and a matching id separated by dollar
    // signs.
    assertEquals(true, download("LPA:1\$smdp.example.com\$ABC-123").resolved)
  }

  @Test
  fun refusedCodesRejectWithTheDeviceCodes() {
    euicc.setIsEnabled(true)
    telephony.setHasCarrierPrivileges(true)
    val malformed = download("not an activation code")
    assertEquals(ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR, malformed.rejection!!.getString("code"))
    assertEquals(EuiccManager.OPERATION_DOWNLOAD, userInfo(malformed).getInt("operationCode"))
    assertEquals(EuiccManager.ERROR_INVALID_ACTIVATION_CODE, userInfo(malformed).getInt("errorCode"))
    // The detailed code puts the operation above the error: for example, operation 5 and error 3
    // would give 5 * 10000 + 3 = 50003.
    assertEquals(EuiccManager.OPERATION_DOWNLOAD * 10000 + EuiccManager.ERROR_INVALID_ACTIVATION_CODE, userInfo(malformed).getInt("detailedCode"))

    // With an empty matching id, the failure comes back as SM-DX subject and reason codes, and
    // errorCode is left out.
    val smdx = userInfo(download("LPA:1\$smdp.example.com\$"))
    assertEquals(EuiccManager.OPERATION_SMDX_SUBJECT_REASON_CODE, smdx.getInt("operationCode"))
    assertEquals("8.2.6", smdx.getString("smdxSubjectCode"))
    assertEquals("3.8", smdx.getString("smdxReasonCode"))
    assertFalse(smdx.hasKey("errorCode"))
  }

  @Test
  fun downloadNeedsAnEnabledEuicc() {
    assertEquals(NativeEsimModule.ERROR_NO_ESIM_SUPPORT_DUE_TO_EUICC_NOT_ENABLED, download("LPA:1\$a\$b").rejection!!.getString("code"))
    // Removing the EUICC system service leaves the module with no EuiccManager, which gives a
    // different code from a disabled one.
    Shadow.extract<ShadowContextImpl>(bridge.app.baseContext).removeSystemService(Context.EUICC_SERVICE)
    assertEquals(NativeEsimModule.ERROR_NO_ESIM_SUPPORT_DUE_TO_MISSING_EUICC, download("LPA:1\$a\$b").rejection!!.getString("code"))
  }

  @Test
  fun resolvableErrorOpensTheResolutionAndItsAnswerSettles() {
    euicc.setIsEnabled(true)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // A resumed activity is needed for the module to start the resolution screen for a result.
    bridge.context.onHostResume(activity)
    val promise = download("LPA:1\$smdp.example.com\$ABC-123")
    assertEquals(EuiccStandIn.ACTION_RESOLVE_ERROR, shadowOf(activity).nextStartedActivityForResult.intent.action)
    // The promise resolves true once the resolution screen is started, without waiting for that
    // screen to answer.
    assertEquals(true, promise.resolved)

    // After onHostDestroy there is no current activity, so the resolvable error cannot be shown
    // and the download rejects.
    bridge.context.onHostDestroy()
    val withoutActivity = download("LPA:1\$smdp.example.com\$ABC-123")
    assertEquals(NativeEsimModule.ERROR_OPEN_SYSTEM_GUI_TO_RESOLVE_ESIM_REQUEST, withoutActivity.rejection!!.getString("code"))
  }

  @Test
  fun unknownResultRejectsAndLateAnswersSettleNothing() {
    // The pending promise is set directly, so the result broadcast can be sent by hand without a
    // real download.
    val promise = RecordingPromise().also { esim.downloadEsimPromise = it.promise }
    val callback = Intent(NativeEsimModule.ACTION_DOWNLOAD_SUBSCRIPTION).setPackage(bridge.app.packageName)
    // The result code travels with an ordered broadcast; this one matches none of the known
    // results, so the pending promise rejects.
    bridge.app.sendOrderedBroadcast(callback, null, null, null, 42, null, null)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(ERROR_EUICC_DOWNLOAD_REQUESTED_UNRESOLVABLE_ERROR, promise.rejection!!.getString("code"))

    // A later OK result finds the promise already settled and leaves it alone, so settled stays at
    // 1.
    bridge.app.sendOrderedBroadcast(callback, null, null, null, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK, null, null)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(promise.resolved)
    assertEquals(1, promise.settled)
  }
}
