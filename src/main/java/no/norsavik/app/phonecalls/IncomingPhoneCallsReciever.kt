/*
 * Watches phone state broadcasts to detect when a ringing call on one of a fixed set of SIM
 * operators is answered, and then posts a notification that opens MainActivity with a
 * TRANSFER_CALL extra. Each broadcast resolves the current call state and compares it with the
 * last state kept in SharedPreferences. It then decides whether to notify or cancel, and stores
 * the new state and flag for the next broadcast. The companion exposes the stored flag combined
 * with the live telephony state, so other code can ask whether such a call is in progress and can
 * cancel the notification by its shared ID.
 */
package no.norsavik.app.phonecalls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import no.norsavik.app.FlagBuilder
import no.norsavik.app.MainActivity
import no.norsavik.app.MainApplication
import no.norsavik.app.R
import no.norsavik.app.phonecalls.API.ColleagueDO

class IncomingPhoneCallsReciever : BroadcastReceiver() {
    companion object {
        /**
         * Shared by notify and cancel, so a new post replaces the earlier notification and
         * cancelNotification removes it.
         */
        private const val NOTIFICATION_ID: Int = 81153
        private const val NOTIFICATION_CHANNEL_ID = "ICEIncomingPhonecallNotification"

        /**
         * Compared against TelephonyManager.simOperator, which is the SIM's MCC followed by its
         * MNC; only a SIM matching one of these five codes can produce an incoming-call
         * notification.
         */
        private const val T_MOBILE_MCC_MNC = "310260"
        private const val ICE_MCC_MNC = "24206"
        private const val ICE_MCC_MNC_MIGRATED = "24214"
        private const val NWN_MCC_MNC = "24205"
        private const val VFE_NL_MCC_MNC = "20404"

        var colleagues: Map<Long, ColleagueDO>? = null
            set(value) {
                field = value
                Log.d("PHONECALL", "got ${field?.size} colleagues in receiver")
            }

        /**
         * Preference file and keys shared by onReceive, which writes state after each broadcast,
         * and the companion helpers, which read it.
         */
        const val SHARED_PREFERENCES_NAME = "no.norsavik.gateway"
        const val LAST_PHONE_CALL_STATE = "last_phone_call_state"
        const val IS_CURRENT_CALL_INCOMING = "is_current_call_incoming"
        /**
         * Read with a default of false, so no notification is sent until true has been stored
         * under this key.
         */
        const val IS_ACTIVE = "is_phonecall_listener_active"

        /**
         * Returns the flag written by the last handled broadcast, or false if nothing has been
         * stored yet.
         */
        fun isCurrentCallIncoming(context: Context): Boolean {
            val prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(IS_CURRENT_CALL_INCOMING, false)
        }

        fun isInCall(context: Context): Boolean {
            val telephonyManager: TelephonyManager = context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val callState = telephonyManager.callState

            // The live state is checked as well because the stored flag is only rewritten when the
            // next broadcast arrives.
            return callState != TelephonyManager.CALL_STATE_IDLE &&
                    isCurrentCallIncoming(context)
        }

        fun cancelNotification(context: Context) {
            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(NOTIFICATION_ID)
        }
    }

    init {
        Log.d("PHONECALL", "starting")
    }
    private var notificationManager: NotificationManager? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Runs before the action check, so the channel is ensured on every broadcast;
        // getNotificationChannel needs API 26, hence the version guard.
        if (MainApplication.isOreoOrNewer()) {
            buildNotificationChannel(context)
        }

        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            return
        }

        val sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val telephonyManager: TelephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Prefers the state carried in the broadcast extra and falls back to querying
        // TelephonyManager when the extra is missing or unrecognised.
        val currentCallState = tryGetCallState(intent) ?: telephonyManager.callState
        // With nothing stored yet, the previous state counts as idle, so a first broadcast of
        // OFFHOOK is treated like an outgoing call.
        val lastCallState = sharedPreferences.getInt(LAST_PHONE_CALL_STATE, TelephonyManager.CALL_STATE_IDLE)
        val isCurrentCallIncoming = isCurrentCallIncoming(currentCallState, lastCallState, telephonyManager)
        val isActive = sharedPreferences.getBoolean(IS_ACTIVE, false)

        // Example: broadcasts RINGING, OFFHOOK, IDLE on a listed SIM give false, true, false. The
        // second posts the notification when active, and the third cancels it. An outgoing call
        // goes from IDLE to OFFHOOK and never notifies.
        if(isCurrentCallIncoming && isActive) {
            sendNotification(context)
        } else if(hasHungUp(currentCallState)) {
            cancelNotification(context)
        }

        // Written after the decision so the next broadcast sees this one as its last state; apply
        // writes asynchronously.
        val prefsEditor = sharedPreferences.edit()
        prefsEditor.putBoolean(IS_CURRENT_CALL_INCOMING, isCurrentCallIncoming)
        prefsEditor.putInt(LAST_PHONE_CALL_STATE, currentCallState)
        prefsEditor.apply()
    }

    /**
     * Both the answered transition and the SIM operator check must hold; a call answered on any
     * other SIM yields false and stores false.
     */
    private fun isCurrentCallIncoming(
            currentCallState: Int,
            lastCallState: Int,
            telephonyManager: TelephonyManager
    ) = isPhoneOffHook(currentCallState, lastCallState) && isIceOperator(telephonyManager)

    private fun isIceOperator(telephonyManager: TelephonyManager) =
            telephonyManager.simOperator == ICE_MCC_MNC ||
            telephonyManager.simOperator == VFE_NL_MCC_MNC ||
            telephonyManager.simOperator == ICE_MCC_MNC_MIGRATED ||
            telephonyManager.simOperator == NWN_MCC_MNC ||
            telephonyManager.simOperator == T_MOBILE_MCC_MNC

    // True when a ringing call has just been answered
    private fun isPhoneOffHook(
            currentCallState: Int, lastCallState: Int
    ) = currentCallState == TelephonyManager.CALL_STATE_OFFHOOK &&
            lastCallState == TelephonyManager.CALL_STATE_RINGING

    /**
     * Maps the string EXTRA_STATE values to the CALL_STATE ints; null for any other or absent
     * value makes the caller fall back to the live state.
     */
    private fun tryGetCallState(intent: Intent) = when (intent.extras?.getString(TelephonyManager.EXTRA_STATE)) {
        TelephonyManager.EXTRA_STATE_OFFHOOK -> {
            TelephonyManager.CALL_STATE_OFFHOOK
        }
        TelephonyManager.EXTRA_STATE_RINGING -> {
            TelephonyManager.CALL_STATE_RINGING
        }
        TelephonyManager.EXTRA_STATE_IDLE -> {
            TelephonyManager.CALL_STATE_IDLE
        }
        else -> {
            null
        }
    }

    private fun hasHungUp(currentCallState: Int) =
            currentCallState == TelephonyManager.CALL_STATE_IDLE

    private fun buildNotificationChannel(context: Context) {
        val notificationManager =  context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creates the channel only once; an existing channel is left as is, so edits to importance
        // or vibration here do not reach devices where it already exists.
        if(notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val name = context.getString(R.string.notification_channel_name)
            val description = context.getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
            channel.description = description
            channel.enableLights(false)
            channel.lightColor = Color.RED
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun sendNotification(context: Context) {
        // Tapping opens MainActivity with TRANSFER_CALL set; request code 0 and the same target
        // mean every post maps to one PendingIntent, with flags from
        // FlagBuilder.GetUpdateCurrentFlag.
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("TRANSFER_CALL", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        val contentIntent = PendingIntent.getActivity(context, 0, intent, FlagBuilder.GetUpdateCurrentFlag())

        this.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Picks one of three builders by API level: Oreo and later need the channel ID, Lollipop
        // and later add an accent color, and older versions get neither; every branch posts under
        // NOTIFICATION_ID.
        this.notificationManager?.let { nm ->
            if (MainApplication.isOreoOrNewer()) {
                val nb = createNotificationBuilderPostOreo(context, contentIntent)
                nm.notify(NOTIFICATION_ID, nb.build())
            } else if (MainApplication.isLollipopOrNewer()) {
                val nb = createNotificationBuilderLollipop(context, contentIntent)
                nm.notify(NOTIFICATION_ID, nb.build())
            } else {
                val nb = createNotificationBuilderPreOreo(context, contentIntent)
                nm.notify(NOTIFICATION_ID, nb.build())
            }
        }
    }

    private fun createNotificationBuilderLollipop(context: Context, contentIntent: PendingIntent): NotificationCompat.Builder {
        return NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.forward_call_notification_header))
                .setContentText(context.getString(R.string.forward_call_notification_body))
                .setOngoing(false)
                .setVibrate(longArrayOf())
                .setContentIntent(contentIntent)
                .setColor(context.resources.getColor(R.color.grayExtraLight))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
    }

    /**
     * Despite its name, this builder is used only below Lollipop; it matches the Lollipop builder
     * except that it makes no setColor call.
     */
    private fun createNotificationBuilderPreOreo(context: Context, contentIntent: PendingIntent): NotificationCompat.Builder {
        return NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.forward_call_notification_header))
                .setContentText(context.getString(R.string.forward_call_notification_body))
                .setOngoing(false)
                .setVibrate(longArrayOf())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
    }

    /**
     * Uses the platform builder with the channel ID, so on Oreo and later the importance comes
     * from the channel created above rather than from a priority call.
     */
    private fun createNotificationBuilderPostOreo(context: Context, contentIntent: PendingIntent): Notification.Builder {
        return Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.forward_call_notification_header))
                .setContentText(context.getString(R.string.forward_call_notification_body))
                .setOngoing(false)
                .setCategory(Notification.CATEGORY_CALL)
                .setVibrate(longArrayOf())
                .setContentIntent(contentIntent)
                .setColor(context.resources.getColor(R.color.grayExtraLight))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(Notification.CATEGORY_CALL)
    }
}
