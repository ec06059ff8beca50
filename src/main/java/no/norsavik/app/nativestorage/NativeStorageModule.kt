/*
 * Bridges the React Native storage spec to StorageModule, forwarding calls for tokens, the tracker
 * user id and the app install id to it unchanged. The iOS-only save and the widget refresh do
 * nothing on Android, and saveTokensAndroid adds the one check this class makes itself.
 */
package no.norsavik.app.nativestorage

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import no.norsavik.app.StorageModule
import no.norsavik.app.specs.NativeStorageSpec

class NativeStorageModule(reactContext: ReactApplicationContext) : NativeStorageSpec(reactContext) {
  /**
   * One StorageModule per module instance; each promise is passed on to it to settle, except where
   * saveTokensAndroid rejects before forwarding.
   */
  private val storageUtil =
    StorageModule(reactContext)

  override fun getName() = NAME

  override fun refreshWidget() {
    // no-op
  }

  override fun saveTokensAndroid(
    accessToken: String,
    refreshToken: String,
    expiresAt: String,
    idToken: String?,
    promise: Promise
  ) {
    // With a null idToken nothing is saved and the promise is rejected.
    if (idToken != null) {
      storageUtil.saveTokens(accessToken, refreshToken, expiresAt, idToken, promise)
    } else {
      promise.reject(IllegalArgumentException("idToken is null"))
    }
  }

  override fun saveTokensIos(accessToken: String, refreshToken: String, expiresAt: Double, promise: Promise) {
    // no-op
  }

  override fun getTokens(promise: Promise) {
    storageUtil.getTokens(promise)
  }

  override fun deleteTokens() {
    storageUtil.deleteTokens()
  }

  override fun saveTrackerUserId(trackerUserId: String) {
    storageUtil.saveTrackerUserId(trackerUserId)
  }

  override fun saveAppInstallId(id: String) {
    storageUtil.saveAppInstallId(id)
  }

  override fun getAppInstallId(promise: Promise) {
    storageUtil.getAppInstallId(promise)
  }

  companion object {
    const val NAME = "NativeStorage"
  }
}
