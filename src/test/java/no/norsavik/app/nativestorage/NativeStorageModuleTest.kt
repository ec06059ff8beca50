/*
 * Runs NativeStorageModule against the widget's shared preferences file, which the widget's Tokens
 * class also reads. Tokens saved from JavaScript are stored encrypted under hashed key names.
 * Saves alternate between two key sets, tracked by a lastSaved index, and write nothing when the
 * token is unchanged. A fresh save clears the last failed refresh token and refreshes an enabled
 * widget. Deleting empties the whole file. save fills in default values for the other three
 * tokens, so each test changes only what it checks.
 */
package no.norsavik.app.nativestorage

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import java.security.Security
import no.norsavik.host.AndroidKeyStoreStandIn
import no.norsavik.host.Bridge
import no.norsavik.app.R
import no.norsavik.app.RecordingPromise
import no.norsavik.app.widget.WidgetProvider
import no.norsavik.app.widget.models.Tokens
import no.norsavik.app.widget.utilities.Crypto.Companion.applyHash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeStorageModuleTest {
  private val bridge = Bridge()
  private val storage = bridge.module("NativeStorage") as NativeStorageModule
  private val prefs = bridge.app.getSharedPreferences(bridge.app.getString(R.string.widget_shared_preferences_key), Context.MODE_PRIVATE)

  private fun save(access: String, refresh: String = "refresh", expiresAt: String = "1700000000000", id: String = "id"): RecordingPromise =
    RecordingPromise().also { storage.saveTokensAndroid(access, refresh, expiresAt, id, it.promise) }

  private fun tokens(): ReadableMap = RecordingPromise().also { storage.getTokens(it.promise) }.resolved as ReadableMap

  @Test
  fun savedTokensAreEncryptedUnderHashedKeysAndReadBack() {
    // A successful save resolves with an empty string.
    assertEquals("", save("access-1").resolved)
    val stored = prefs.getString(applyHash("access:access_token_v2"), null)!!
    // Key names go through applyHash, and the stored value must not hold the token in plain text.
    assertFalse(stored.contains("access-1"))

    val read = tokens()
    assertEquals("access-1", read.getString("accessToken"))
    assertEquals("refresh", read.getString("refreshToken"))
    assertEquals("1700000000000", read.getString("expiresAt"))
    assertEquals("id", read.getString("idToken"))
  }

  @Test
  fun savesThatWriteNothingAreRejected() {
    // A null id token rejects the save once and, as checked below, writes nothing.
    val withoutIdToken = RecordingPromise().also { storage.saveTokensAndroid("access-1", "refresh", "1700000000000", null, it.promise) }
    assertEquals(1, withoutIdToken.settled)
    assertNotNull(withoutIdToken.rejection)

    // Without the device's Keystore the tokens cannot be encrypted.
    Security.removeProvider("AndroidKeyStore")
    try {
      assertNotNull(save("access-1").rejection)
    } finally {
      // Putting the Keystore provider back in finally lets later tests in this process encrypt
      // again.
      AndroidKeyStoreStandIn.install()
    }
    assertTrue(prefs.all.isEmpty())
  }

  @Test
  fun emptyStoreGivesFourNulls() {
    val read = tokens()
    listOf("accessToken", "refreshToken", "expiresAt", "idToken").forEach {
      assertTrue(read.hasKey(it))
      assertTrue(read.isNull(it))
    }
  }

  @Test
  fun savesAlternateKeySetsAndSkipUnchangedTokens() {
    save("access-1")
    // lastSaved 0 marks the first key set; the next changed save switches to 1 and writes under
    // the key names ending in B.
    assertEquals(0, prefs.getInt("lastSaved", -1))
    save("access-2")
    assertEquals(1, prefs.getInt("lastSaved", -1))
    val alternative = prefs.getString(applyHash("access:access_token_v2B"), null)
    assertEquals("access-2", tokens().getString("accessToken"))

    val before = prefs.all
    assertEquals("", save("access-2").resolved)
    // Saving the token that is already stored writes nothing: the whole file compares equal, and
    // the B set keeps its value.
    assertEquals(before, prefs.all)
    assertEquals(alternative, prefs.getString(applyHash("access:access_token_v2B"), null))

    save("access-3")
    // A third changed save goes back to set 0, and both the module and Tokens read the newest
    // token from it.
    assertEquals(0, prefs.getInt("lastSaved", -1))
    assertEquals("access-3", tokens().getString("accessToken"))
    assertEquals("access-3", Tokens(bridge.app, prefs).accessToken)
  }

  @Test
  fun saveRefreshesAnEnabledWidget() {
    prefs.edit().putBoolean(applyHash("widget:is_enabled"), true).commit()
    save("access-1")
    val deadline = System.currentTimeMillis() + 5000
    // The refresh may come after save returns, so the test polls for up to five seconds.
    while (shadowOf(bridge.app).broadcastIntents.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    val refresh = shadowOf(bridge.app).broadcastIntents.single()
    assertEquals("refresh", refresh.action)
    assertEquals(WidgetProvider::class.java.name, refresh.component!!.className)
  }

  @Test
  fun deleteLeavesNoTokensForJavaScriptOrTheWidget() {
    save("access-1")
    save("access-2")
    storage.deleteTokens()
    assertTrue(tokens().isNull("accessToken"))
    // Both key sets are cleared, so neither JavaScript nor Tokens finds tokens, and the file is
    // empty.
    assertFalse(Tokens(bridge.app, prefs).hasTokens())
    assertTrue(prefs.all.isEmpty())
  }

  @Test
  fun freshSaveClearsTheLastFailedRefreshToken() {
    save("access-1")
    Tokens(bridge.app, prefs).saveLastFailedRefreshToken("refresh")
    assertEquals("refresh", Tokens(bridge.app, prefs).lastFailedRefreshToken)
    save("access-2", refresh = "refresh-2")
    // Saving a different refresh token drops the stored failed one.
    assertNull(Tokens(bridge.app, prefs).lastFailedRefreshToken)
  }

  @Test
  fun appInstallIdAndTrackerIdAreStoredForTheWidget() {
    storage.saveAppInstallId("install-1")
    assertEquals("install-1", RecordingPromise().also { storage.getAppInstallId(it.promise) }.resolved)
    storage.saveTrackerUserId("user-1")
    // The key that the widget's Tracker reads its user id from.
    assertEquals("user-1", prefs.getString(applyHash("tracking:user_id"), null))
  }
}
