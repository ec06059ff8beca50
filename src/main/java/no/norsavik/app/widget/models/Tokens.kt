package no.norsavik.app.widget.models

import android.content.Context
import android.content.SharedPreferences

import java.security.NoSuchAlgorithmException
import java.util.Date

import no.norsavik.app.StorageModule
import no.norsavik.app.widget.utilities.Converter

import org.json.JSONException
import org.json.JSONObject

/**
 * A class to handle tokens.
 *
 * @property context The context of the application.
 * @property sharedPreferences The shared preferences of the application.
 * @property accessToken The access token.
 * @property refreshToken The refresh token.
 * @property expiresAt The expiration time of the access token.
 * @property idToken The ID token.
 * @property lastFailedRefreshToken The last failed refresh token.
 */
data class Tokens(
  private val context: Context,
  private val sharedPreferences: SharedPreferences,
) {
  var accessToken: String?
    private set
  var refreshToken: String?
    private set
  var idToken: String?
    private set
  var expiresAt: Long
    private set
  var lastFailedRefreshToken: String?
    private set

  /**
   * Initializes the tokens by retrieving them from shared preferences.
   */
  init {
    // Any failure here, including a missing expiresAt hitting !! or a non-numeric value, clears
    // all four fields so hasTokens() returns false.
    try {
      val map = StorageModule.retrieveStoredTokens(context, sharedPreferences)
      this.accessToken = map["accessToken"]
      this.refreshToken = map["refreshToken"]
      this.idToken = map["idToken"]
      this.expiresAt = map["expiresAt"]!!.toLong()
    }
    catch (e: Exception) {
      this.accessToken = null
      this.refreshToken = null
      this.expiresAt = 0
      this.idToken = null
    }
    // Kept in its own try so a failed read here does not discard the tokens loaded above.
    try {
      this.lastFailedRefreshToken = StorageModule.getLastRefreshToken(context, sharedPreferences)
    }
    catch (e: Exception) {
      this.lastFailedRefreshToken = null
    }
  }

  /**
   * Checks if the tokens are present.
   */
  fun hasTokens(): Boolean {return accessToken != null && refreshToken != null && idToken != null}

  /**
   * Overwrites the stored tokens with the given tokens.
   */
  @Throws(JSONException::class)
  fun overwriteTokens(freshTokens: JSONObject) {
    // Every key is read before any field changes, so a missing key throws JSONException and leaves
    // memory and storage untouched.
    val newAccessToken = freshTokens.getString("access_token")
    val newRefreshToken = freshTokens.getString("refresh_token")
    val expiresIn = Converter.convertSecondsToMilliseconds(freshTokens.getInt("expires_in"))
    // Absolute expiry in epoch milliseconds: the current time plus the lifetime the response gives
    // in seconds.
    val newExpiresAt = Date().time + expiresIn
    val newIdToken = freshTokens.getString("id_token")

    this.accessToken = newAccessToken
    this.refreshToken = newRefreshToken
    this.expiresAt = newExpiresAt
    this.idToken = newIdToken

    // When we receive new tokens, always clear the last failed refresh token.
    this.lastFailedRefreshToken = null

    // Fields are already updated before this call and the completion result is ignored, so a
    // failed save is not reported here.
    StorageModule.overwriteStoredTokens(
      context,
      sharedPreferences,
      sharedPreferences.edit(),
      newAccessToken,
      newRefreshToken,
      newExpiresAt.toString(),
      newIdToken,
    ) {
      _ -> // Done saving.
    }
  }

  /**
   * Saves the last failed refresh token.
   */
  @Throws(NoSuchAlgorithmException::class, JSONException::class)
  fun saveLastFailedRefreshToken(lastFailedRefreshToken: String) {
    this.lastFailedRefreshToken = lastFailedRefreshToken
    StorageModule.saveLastFailedRefreshToken(context, sharedPreferences.edit(), lastFailedRefreshToken)
  }
}
