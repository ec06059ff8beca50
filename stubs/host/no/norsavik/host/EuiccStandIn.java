// Stand-in for the device's eUICC, which Robolectric's EuiccManager shadow cannot download to. It
// answers a download through the callback PendingIntent, as the device does, from its input:
// - a well-formed activation code ("LPA:1$<SM-DP+ address>$<matching id>") downloads (OK) when the
//   app may manage the eUICC (carrier privileges); without them the answer is a resolvable error
//   that asks for the user's consent;
// - a malformed code is refused: an error for the download operation, invalid activation code;
// - an empty matching id is refused by the SM-DP+: an SM-DX error with subject 8.2.6 (matching
//   id) and reason 3.8 (refused).
// The detailed code is the operation code times 10000 plus the error code. The resolution activity
// stands for the user's consent: it opens in the given activity, and the download then goes on.
package no.norsavik.host;

import static android.telephony.euicc.EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR;
import static android.telephony.euicc.EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK;
import static android.telephony.euicc.EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR;
import static android.telephony.euicc.EuiccManager.ERROR_INVALID_ACTIVATION_CODE;
import static android.telephony.euicc.EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE;
import static android.telephony.euicc.EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE;
import static android.telephony.euicc.EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE;
import static android.telephony.euicc.EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE;
import static android.telephony.euicc.EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE;
import static android.telephony.euicc.EuiccManager.OPERATION_DOWNLOAD;
import static android.telephony.euicc.EuiccManager.OPERATION_SMDX_SUBJECT_REASON_CODE;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEuiccManager;

@Implements(value = EuiccManager.class, minSdk = Build.VERSION_CODES.P)
public class EuiccStandIn extends ShadowEuiccManager {
  public static final String ACTION_RESOLVE_ERROR = "android.telephony.euicc.action.RESOLVE_ERROR";
  private static DownloadableSubscription awaitingConsent;

  @Implementation
  protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload, PendingIntent callbackIntent) {
    TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
    if (!telephony.hasCarrierPrivileges()) {
      awaitingConsent = subscription;
      answer(callbackIntent, EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR, new Intent());
      return;
    }
    download(subscription, callbackIntent);
  }

  @Implementation
  protected void startResolutionActivity(Activity activity, int requestCode, Intent resultIntent, PendingIntent callbackIntent) {
    activity.startActivityForResult(new Intent(ACTION_RESOLVE_ERROR), requestCode);
    DownloadableSubscription subscription = awaitingConsent;
    awaitingConsent = null;
    new Handler(Looper.getMainLooper()).post(() -> download(subscription, callbackIntent));
  }

  private static void download(DownloadableSubscription subscription, PendingIntent callbackIntent) {
    String[] parts = String.valueOf(subscription.getEncodedActivationCode()).split("\\$", -1);
    Intent result = new Intent();
    if (parts.length != 3 || !parts[0].equals("LPA:1") || parts[1].isEmpty()) {
      result.putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE, OPERATION_DOWNLOAD)
          .putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, ERROR_INVALID_ACTIVATION_CODE)
          .putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, OPERATION_DOWNLOAD * 10000 + ERROR_INVALID_ACTIVATION_CODE);
      answer(callbackIntent, EMBEDDED_SUBSCRIPTION_RESULT_ERROR, result);
    } else if (parts[2].isEmpty()) {
      result.putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE, OPERATION_SMDX_SUBJECT_REASON_CODE)
          .putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE, "8.2.6")
          .putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE, "3.8")
          .putExtra(EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, OPERATION_SMDX_SUBJECT_REASON_CODE * 10000);
      answer(callbackIntent, EMBEDDED_SUBSCRIPTION_RESULT_ERROR, result);
    } else {
      answer(callbackIntent, EMBEDDED_SUBSCRIPTION_RESULT_OK, result);
    }
  }

  /** Fires the callback as the system does: an ordered broadcast whose result code is the answer. */
  private static void answer(PendingIntent callbackIntent, int resultCode, Intent extras) {
    Intent intent = new Intent(Shadows.shadowOf(callbackIntent).getSavedIntent()).putExtras(extras);
    RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
  }
}
