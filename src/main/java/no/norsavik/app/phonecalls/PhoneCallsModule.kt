/*
 * Bridges phone-call state to React Native JavaScript: JS calls the @ReactMethod functions, and
 * results come back as "phonecall" events carrying number, state and name. Call state reaches this
 * module through SharedPreferences: startListeningToPhoneState sets a stored flag and watches the
 * "last_phone_call_state" key, and stopListeningToPhoneState detaches that watcher. The colleague
 * map and the incoming-call checks live on IncomingPhoneCallsReciever, which acts as shared state.
 * Caller names come from that map first, then from NumberLookupApi, and each lookup result is
 * emitted as a further event.
 */
package no.norsavik.app.phonecalls

import android.content.Context
import android.content.SharedPreferences
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.util.Log

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import no.norsavik.app.phonecalls.API.ColleagueDO
import no.norsavik.app.phonecalls.API.NumberLookupApi
import no.norsavik.app.phonecalls.API.model.NumberLookupResponse

import retrofit2.Call

class PhoneCallsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Cached lazily by both the start and stop methods, so they read and write the same
     * preferences file.
     */
    var sharedPreferences: SharedPreferences? = null
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly; a non-null
     * value also marks that registration has already happened.
     */
    var sharedPrefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun getName(): String {
        return "PhoneCallsModule"
    }

    @ReactMethod
    fun setColleagueList(inputColleagues: ReadableArray) {
        Log.d("PHONECALL", "Got ${inputColleagues.size()} colleagues")
        // Stored as a map keyed by the number as a Long, which findAddressInfo probes with
        // ColleagueDO.numberAsLong; each call replaces the whole earlier map.
        val list = ColleagueDO.createColleagueList(inputColleagues)
        IncomingPhoneCallsReciever.colleagues = list
    }

    @ReactMethod
    fun isInIncomingCall(callback: Callback) {
        // Both receiver checks must hold, so either one being false gives false.
        val inCall = IncomingPhoneCallsReciever.isInCall(reactApplicationContext.applicationContext)
            && IncomingPhoneCallsReciever.isCurrentCallIncoming(reactApplicationContext.applicationContext)
        try {
            callback.invoke(inCall)
        } catch (e: Exception) {
            Log.e("PHONECALL", "Error invoking callback", e)
        }
    }

    @ReactMethod
    fun startListeningToPhoneState() {
        val prefs = sharedPreferences ?: reactApplicationContext.getSharedPreferences("no.norsavik.gateway", Context.MODE_PRIVATE).apply {
            sharedPreferences = this
        }

        // Enable phone call listener
        prefs.edit().apply {
            // Written before the watcher is attached; stopListeningToPhoneState may set it back to
            // false.
            putBoolean("is_phonecall_listener_active", true)
            apply()
        }

        // Set up shared preferences listener if not already set up
        if (sharedPrefsListener == null) {
            // The null check makes repeat calls harmless, because no second listener is registered
            // and the current state is not sent again.
            sharedPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPrefs, key ->
                if (key == "last_phone_call_state") {
                    // Each change reports the stored int with an empty number. A missing key reads
                    // as 0, which is CALL_STATE_IDLE and maps to "ended".
                    sendPhoneCallEvent(sharedPrefs.getInt("last_phone_call_state", 0), "")
                }
            }

            prefs.registerOnSharedPreferenceChangeListener(sharedPrefsListener)

            // Immediately send current state
            sendPhoneCallEvent(prefs.getInt("last_phone_call_state", 0), "")
        }
    }

    @ReactMethod
    fun stopListeningToPhoneState(stopNotifications: Boolean) {
        val prefs = sharedPreferences ?: reactApplicationContext.getSharedPreferences("no.norsavik.gateway", Context.MODE_PRIVATE).apply {
            sharedPreferences = this
        }

        // Disable phone call listener
        prefs.edit().apply {
            // With stopNotifications false, the flag stays true and only this module's watcher is
            // detached.
            putBoolean("is_phonecall_listener_active", !stopNotifications)
            apply()
        }

        // Unregister shared preferences listener
        prefs.unregisterOnSharedPreferenceChangeListener(sharedPrefsListener)
        // Clearing the field lets a later startListeningToPhoneState register again and resend the
        // current state.
        sharedPrefsListener = null

        if (stopNotifications) {
            IncomingPhoneCallsReciever.cancelNotification(reactApplicationContext)
        }
    }

    private fun sendPhoneCallEvent(callState: Int, phoneNumber: String, name: String? = null) {
        sendEvent(phoneNumber, getStateStringFromCallState(callState), name)
        // An off-hook call with a number gets two events: one now without a name, then one from
        // findAddressInfo.
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK && phoneNumber.isNotEmpty()) {
            findAddressInfo(phoneNumber)
        }
    }

    private fun getStateStringFromCallState(callState: Int): String {
        // Off-hook is the only state split by direction, using the receiver's check; any other
        // unmatched int gives "unknown".
        return when (callState) {
            TelephonyManager.CALL_STATE_IDLE -> "ended"
            TelephonyManager.CALL_STATE_RINGING -> "ringing"
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                if (IncomingPhoneCallsReciever.isCurrentCallIncoming(reactApplicationContext.applicationContext)) "incoming" else "outgoing"
            }
            else -> "unknown"
        }
    }

    private fun sendEvent(number: String, state: String, name: String? = null) {
        val params = WritableNativeMap()
        params.putString("number", number)
        params.putString("state", state)
        // A null name is sent as an empty string, so the field is always a string.
        params.putString("name", name ?: "")

        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("phonecall", params)
    }

    /**
     * Holds the in-flight API lookup so that the next findAddressInfo can cancel it first.
     */
    var lookupCall: Call<NumberLookupResponse>? = null

    private fun findAddressInfo(phoneNumber: String) {
        lookupCall?.cancel()

        val longNumber = ColleagueDO.numberAsLong(phoneNumber)

        // Check local colleagues first
        if (IncomingPhoneCallsReciever.colleagues?.containsKey(longNumber) == true) {
            // A colleague hit skips the network, and the state is read fresh from TelephonyManager
            // instead of being reused from the triggering event.
            val colleague = IncomingPhoneCallsReciever.colleagues?.get(longNumber)
            val telManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val state = getStateStringFromCallState(telManager.callState)

            sendEvent(phoneNumber, state, colleague?.name)
            return
        }

        // If not found locally, do API lookup
        val formattedNumber = PhoneNumberUtils.formatNumberToE164(phoneNumber, "NO")

        // formatNumberToE164 with region "NO" turns "41234567" into "+4741234567". Input it cannot
        // format gives null and takes the else branch, which emits a nameless event.
        if (formattedNumber != null) {
            lookupCall = NumberLookupApi.getNumberInfo(
                formattedNumber,
                { response ->
                    val telManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Missing name parts become empty strings, so a null response yields a name of
                    // a single space.
                    val firstname = response?.firstName ?: ""
                    val lastname = response?.lastName ?: ""
                    sendEvent(phoneNumber, getStateStringFromCallState(telManager.callState), "$firstname $lastname")
                },
                {
                    val telManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // On failure the event is sent again with the current state and an empty name.
                    sendEvent(phoneNumber, getStateStringFromCallState(telManager.callState), null)
                }
            )
        } else {
            val telManager = reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            sendEvent(phoneNumber, getStateStringFromCallState(telManager.callState), null)
        }
    }

    // Required methods for RN NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
