/*
 * Runs PhoneCallsModule and IncomingPhoneCallsReciever through Robolectric's telephony and
 * notification shadows. line sets the call state and broadcasts the matching PHONE_STATE change,
 * then drains the main looper. Events sent to JavaScript as phonecall are reduced to their number,
 * state and name. The tests cover how colleague numbers are normalised, which states are reported
 * while listening and how off-hook calls get a name. They also cover the isInIncomingCall answer
 * and the forward notification that only some SIM operators get.
 */
package no.norsavik.app.phonecalls

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.CALL_STATE_IDLE
import android.telephony.TelephonyManager.CALL_STATE_OFFHOOK
import android.telephony.TelephonyManager.CALL_STATE_RINGING
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import java.nio.file.Path
import no.norsavik.host.Bridge
import no.norsavik.app.MainActivity
import no.norsavik.app.phonecalls.API.ColleagueDO
import no.norsavik.host.NumberLookupStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCallsTest {
  private val bridge = Bridge()
  private val calls = bridge.module("PhoneCallsModule") as PhoneCallsModule
  private val telephony = shadowOf(bridge.app.getSystemService(TelephonyManager::class.java))
  private val notifications = shadowOf(bridge.app.getSystemService(NotificationManager::class.java))

  /** The line changes state: the device's telephony answers with it and broadcasts it. */
  private fun line(callState: Int) {
    telephony.setCallState(callState)
    // The broadcast carries the state as a string extra, so each call state maps to its
    // EXTRA_STATE value; getValue fails on any other state.
    val extra = mapOf(CALL_STATE_IDLE to TelephonyManager.EXTRA_STATE_IDLE, CALL_STATE_RINGING to TelephonyManager.EXTRA_STATE_RINGING,
      CALL_STATE_OFFHOOK to TelephonyManager.EXTRA_STATE_OFFHOOK).getValue(callState)
    bridge.app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun phoneEvents() = bridge.events.filter { it.first == "phonecall" }
    .map { (it.second as ReadableMap).run { listOf(getString("number"), getString("state"), getString("name")) } }

  /** The events that an off-hook call on this number sends. */
  private fun offHookEvents(number: String, expected: Int): List<List<String?>> {
    telephony.setCallState(CALL_STATE_OFFHOOK)
    // sendPhoneCallEvent is private, so it is called by reflection; the named event may come
    // later, so the test polls for up to ten seconds for the expected count.
    PhoneCallsModule::class.java.getDeclaredMethod("sendPhoneCallEvent", Int::class.java, String::class.java, String::class.java)
      .apply { isAccessible = true }.invoke(calls, CALL_STATE_OFFHOOK, number, null)
    val deadline = System.currentTimeMillis() + 10000
    while (phoneEvents().size < expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return phoneEvents()
  }

  private fun colleague(name: String, number: String) = hashMapOf<String, Any?>("name" to name, "phoneNumber" to number)

  @Test
  fun colleaguesAreKeyedByNormalisedNumber() {
    // Numbers become a Long with prefix 47: spaces and a leading + or 00 are dropped, and a bare
    // number gets 47 in front, so 22334455 becomes 4722334455.
    calls.setColleagueList(JavaOnlyArray.of(colleague("Ola", "+47 912 34 567"), colleague("Per", "004740000000"), colleague("Eva", "22334455")))
    val colleagues = IncomingPhoneCallsReciever.colleagues!!
    assertEquals(setOf(4791234567L, 4740000000L, 4722334455L), colleagues.keys)
    assertEquals("Ola", colleagues.getValue(4791234567L).name)
    assertEquals(4612345678L, ColleagueDO.numberAsLong("+46 12345678"))
    // Even the short 112 becomes 47112, and text that is not a number gives 0.
    assertEquals(47112L, ColleagueDO.numberAsLong("112"))
    assertEquals(0L, ColleagueDO.numberAsLong("not a number"))
  }

  @Test
  fun listeningSendsTheStateNowAndOnEachChangeUntilStopped() {
    telephony.setSimOperator("24206")
    calls.startListeningToPhoneState()
    line(CALL_STATE_RINGING)
    line(CALL_STATE_OFFHOOK)
    line(CALL_STATE_IDLE)
    assertEquals(listOf(
      listOf("", "ended", ""), listOf("", "ringing", ""), listOf("", "incoming", ""), listOf("", "ended", "")), phoneEvents())

    calls.stopListeningToPhoneState(false)
    line(CALL_STATE_RINGING)
    // Once listening has stopped, state changes send no event, so the count stays at four.
    assertEquals(4, phoneEvents().size)
  }

  @Test
  fun offHookNamesComeFromColleaguesElseTheLookupService() {
    calls.setColleagueList(JavaOnlyArray.of(colleague("Ola", "91111111")))
    // Each offHookEvents call adds two events, and the one checked is the second of each pair;
    // here the name comes from the colleague list.
    assertEquals(listOf("91111111", "outgoing", "Ola"), offHookEvents("91111111", 2)[1])

    // While the lookup server runs on the JSON data, a number it knows gets its name and an
    // unknown one gets an empty name.
    val server = NumberLookupStandIn.start(Path.of("stubs/host/data/number-lookup.json"))
    try {
      assertEquals(listOf("91234567", "outgoing", "Kari Nordmann"), offHookEvents("91234567", 4)[3])
      assertEquals(listOf("93333333", "outgoing", ""), offHookEvents("93333333", 6)[5])
    } finally {
      server.stop(0)
    }
    // Once the server is stopped, the same number gets an empty name again, so the earlier answer
    // is not reused.
    assertEquals(listOf("91234567", "outgoing", ""), offHookEvents("91234567", 8)[7])
  }

  @Test
  fun incomingCallIsReportedThroughTheCallback() {
    val answers = mutableListOf<Any?>()
    telephony.setSimOperator("24206")
    line(CALL_STATE_RINGING)
    // While the line is ringing the answer is false; it turns true only after the call goes
    // off-hook from ringing.
    calls.isInIncomingCall { answers.add(it[0]) }
    line(CALL_STATE_OFFHOOK)
    calls.isInIncomingCall { answers.add(it[0]) }
    assertEquals(listOf(false, true), answers)
  }

  @Test
  fun answeredCallOnAListedOperatorPostsTheForwardNotification() {
    // The notification depends on the SIM operator code; this code gets it, and the next test
    // shows 24001 does not.
    telephony.setSimOperator("24206")
    calls.startListeningToPhoneState()
    line(CALL_STATE_RINGING)
    line(CALL_STATE_OFFHOOK)
    val notification = notifications.allNotifications.single()
    assertEquals("ICEIncomingPhonecallNotification", notification.channelId)
    assertEquals("ICEIncomingPhonecallNotification", notifications.notificationChannels.single().id)
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    assertTrue(tap.getBooleanExtra("TRANSFER_CALL", false))

    // Going back to idle cancels the notification.
    line(CALL_STATE_IDLE)
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test
  fun otherOperatorsAndInactiveListenersPostNothing() {
    telephony.setSimOperator("24001")
    calls.startListeningToPhoneState()
    line(CALL_STATE_RINGING)
    line(CALL_STATE_OFFHOOK)
    assertTrue(notifications.allNotifications.isEmpty())

    telephony.setSimOperator("24206")
    // Even on this operator, nothing is posted once listening has been stopped with true.
    calls.stopListeningToPhoneState(true)
    line(CALL_STATE_RINGING)
    line(CALL_STATE_OFFHOOK)
    assertTrue(notifications.allNotifications.isEmpty())
  }
}
