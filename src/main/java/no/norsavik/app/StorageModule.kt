/*
 * Stores access, refresh, expiry and id tokens encrypted in a private SharedPreferences file under
 * hashed keys, and hands them to React Native callers through Promise objects. Writes go through
 * overwriteStoredTokens, which alternates between two key sets and records the set written last in
 * lastSaved. Reads go through retrieveStoredTokens, which picks the same set from that marker. The
 * companion functions take the preferences and editor as parameters, and their two semaphores are
 * shared by every instance in the process. After a changed save or a delete, when the widget flag
 * is set, a background task broadcasts a refresh to WidgetProvider.
 */
package no.norsavik.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap

import java.security.NoSuchAlgorithmException
import java.util.concurrent.Semaphore

import no.norsavik.app.widget.WidgetProvider
import no.norsavik.app.widget.utilities.Crypto.Companion.applyHash
import no.norsavik.app.widget.utilities.Crypto.Companion.decryptLastFailedRefreshToken
import no.norsavik.app.widget.utilities.Crypto.Companion.decryptTokens
import no.norsavik.app.widget.utilities.Crypto.Companion.encryptLastFailedRefreshToken
import no.norsavik.app.widget.utilities.Crypto.Companion.encryptTokens

import org.json.JSONException

class StorageModule internal constructor(private val context: ReactApplicationContext) {
    private val sharedPreferences: SharedPreferences
    /**
     * Created once in init and reused, so puts from every method of an instance gather in this one
     * editor until its next commit.
     */
    private val preferenceEditor: SharedPreferences.Editor

    fun saveTokens(
        accessToken: String,
        refreshToken: String,
        expiresAt: String,
        idToken: String,
        promise: Promise
    ) {
        // An unchanged save also skips the widget refresh: saving the same four strings twice
        // resolves the second call with an empty string and writes nothing.
        val storedTokens = retrieveStoredTokens(context, sharedPreferences)
        if (accessToken == storedTokens["accessToken"]
            && refreshToken == storedTokens["refreshToken"]
            && expiresAt == storedTokens["expiresAt"]
            && idToken == storedTokens["idToken"]
        ) {
            promise.resolve("")
            return
        }
        // overwriteStoredTokens runs on the calling thread and calls the lambda before it returns,
        // so the promise is settled before the widget check; if another overwrite holds the lock,
        // this call rejects.
        overwriteStoredTokens(
            context,
            sharedPreferences,
            preferenceEditor,
            accessToken,
            refreshToken,
            expiresAt,
            idToken
        ) { saved: Boolean ->
            if (saved) promise.resolve("") else promise.reject(IllegalStateException("Tokens were not saved"))
        }
        // The refresh starts whether or not the save succeeded.
        if (isWidgetEnabled) {
            RefreshWorker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context)
        }
    }

    fun getTokens(promise: Promise) {
        try {
            // The map always carries accessToken, refreshToken, expiresAt and idToken; any that is
            // absent or failed to decrypt becomes a JS null, because retrieveStoredTokens swallows
            // its own errors.
            val storedTokens = retrieveStoredTokens(context, sharedPreferences)
            val map = WritableNativeMap()
            for ((key, value) in storedTokens) {
                if (value is String) {
                    map.putString(key, value)
                } else {
                    map.putNull(key)
                }
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    fun deleteTokens() {
        try {
            // Both key sets are cleared because either may hold the current tokens, depending on
            // lastSaved.
            preferenceEditor.remove(applyHash("access:access_token_v2"))
            preferenceEditor.remove(applyHash("access:refresh_token_v2"))
            preferenceEditor.remove(applyHash("access:expires_v2"))
            preferenceEditor.remove(applyHash("access:id_token_v2"))
            preferenceEditor.remove(applyHash("access:encryption_key_v2"))
            preferenceEditor.remove(applyHash("access:iv_v2"))
            preferenceEditor.remove(applyHash(getAlternativeStoreKey("access:access_token_v2")))
            preferenceEditor.remove(applyHash(getAlternativeStoreKey("access:refresh_token_v2")))
            preferenceEditor.remove(applyHash(getAlternativeStoreKey("access:expires_v2")))
            preferenceEditor.remove(applyHash(getAlternativeStoreKey("access:id_token_v2")))
            preferenceEditor.remove(applyHash(getAlternativeStoreKey("access:encryption_key_v2")))
            preferenceEditor.remove(applyHash(getAlternativeStoreKey("access:iv_v2")))
            // lastSaved is the only entry kept under a plain, unhashed key. Removing it makes the
            // next overwriteStoredTokens fall back to its default of 1 and write the primary set.
            preferenceEditor.remove("lastSaved")
            preferenceEditor.remove(applyHash("lastFailedRefreshToken"))
            preferenceEditor.remove(applyHash("access:last_failed_refresh_token_encryption_key_v2"))
            preferenceEditor.remove(applyHash("access:last_failed_refresh_token_iv_v2"))
            // Errors are ignored, and the finally block still asks the widget to refresh even if
            // removal failed.
            preferenceEditor.commit()
        } catch (ignored: Exception) {
        } finally {
            if (isWidgetEnabled) {
                RefreshWorker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context)
            }
        }
    }

    fun saveAppInstallId(id: String) {
        try {
            // Failures are dropped silently, so the caller cannot tell whether the id was stored.
            preferenceEditor.putString(applyHash("logging:app_install_id"), id)
            preferenceEditor.commit()
        } catch (ignored: Exception) {
        }
    }

    fun getAppInstallId(promise: Promise) {
        try {
            // Resolves null when no id was ever saved.
            promise.resolve(sharedPreferences.getString(applyHash("logging:app_install_id"), null))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    fun saveTrackerUserId(trackerUserId: String) {
        try {
            // Failures are dropped silently, as in saveAppInstallId.
            preferenceEditor.putString(applyHash("tracking:user_id"), trackerUserId)
            preferenceEditor.commit()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Nothing in this class writes this flag; an absent entry or any read error gives false.
     */
    private val isWidgetEnabled: Boolean
        get() {
            try {
                return sharedPreferences.getBoolean(applyHash("widget:is_enabled"), false)
            } catch (ignored: Exception) {
            }
            return false
        }

    private class RefreshWorker :
        AsyncTask<Context, Void, Unit>() {
        override fun doInBackground(vararg contexts: Context) {
            try {
                // tryAcquire does not block, so a refresh requested while another is running is
                // dropped rather than queued.
                if (lockForRefresh.tryAcquire()) {
                    try {
                        // The single context is the one passed to executeOnExecutor by saveTokens
                        // or deleteTokens.
                        val realContext = contexts[0]
                        val widgetUpdate = Intent(realContext, WidgetProvider::class.java)
                        widgetUpdate.action = "refresh"
                        // The same request code 0 and the same Intent are used on every call, so
                        // repeated refreshes map to one PendingIntent.
                        val pendingUpdate = PendingIntent.getBroadcast(
                            realContext,
                            0,
                            widgetUpdate,
                            FlagBuilder.GetUpdateCurrentFlag()
                        )
                        pendingUpdate.send()
                    } catch (ignored: Exception) {
                    } finally {
                        // Released only on the path that acquired the permit, since this sits
                        // inside the tryAcquire branch.
                        lockForRefresh.release()
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * Both are one-permit semaphores used only through tryAcquire, so no caller ever waits: a
         * second caller is turned away while the first holds the permit.
         */
        private val lockForOverwrite = Semaphore(1, true)
        private val lockForRefresh = Semaphore(1, true)

        // Tokens alternate between two key sets; "lastSaved" marks the set written last.
        fun overwriteStoredTokens(
            context: Context, sharedPreferences: SharedPreferences, preferenceEditor: SharedPreferences.Editor,
            accessToken: String, refreshToken: String, expiresAt: String, idToken: String, callback: (success: Boolean) -> Unit
        ) {
            try {
                // A concurrent overwrite returns here at once, writing nothing and passing false to
                // callback.
                if (!lockForOverwrite.tryAcquire()) {
                    callback(false)
                    return
                }
                try {
                    // Default 1 on a fresh file means the first write goes to the primary set and
                    // stores 0. The next sees 0, writes the B set and stores 1, then back to the
                    // primary set.
                    val lastSaved = sharedPreferences.getInt("lastSaved", 1)
                    var accessTokenKey = "access:access_token_v2"
                    var refreshTokenKey = "access:refresh_token_v2"
                    var expiresKey = "access:expires_v2"
                    var idTokenKey = "access:id_token_v2"
                    var encryptionKeyKey = "access:encryption_key_v2"
                    var ivKey = "access:iv_v2"
                    var nextsave = 0
                    if (lastSaved == 0) {
                        nextsave = 1
                        accessTokenKey = getAlternativeStoreKey(accessTokenKey)
                        refreshTokenKey = getAlternativeStoreKey(refreshTokenKey)
                        expiresKey = getAlternativeStoreKey(expiresKey)
                        idTokenKey = getAlternativeStoreKey(idTokenKey)
                        encryptionKeyKey = getAlternativeStoreKey(encryptionKeyKey)
                        ivKey = getAlternativeStoreKey(ivKey)
                    }
                    // All six values are pulled out before any put, so an encryption or lookup
                    // failure leaves no partial token entries in the editor.
                    val encryptedTokens = encryptTokens(
                        context,
                        accessToken,
                        refreshToken,
                        expiresAt,
                        idToken
                    )
                    val encryptedAccessToken = encryptedTokens.getString("encryptedAccessToken")
                    val encryptedRefreshToken = encryptedTokens.getString("encryptedRefreshToken")
                    val encryptedExpiresAt = encryptedTokens.getString("encryptedExpiresAt")
                    val encryptedIdToken = encryptedTokens.getString("encryptedIdToken")
                    val encryptedSecretKey = encryptedTokens.getString("encryptedSecretKey")
                    val encryptedIV = encryptedTokens.getString("encryptedIV")
                    preferenceEditor.putString(applyHash(accessTokenKey), encryptedAccessToken)
                    preferenceEditor.putString(applyHash(refreshTokenKey), encryptedRefreshToken)
                    preferenceEditor.putString(applyHash(expiresKey), encryptedExpiresAt)
                    preferenceEditor.putString(applyHash(idTokenKey), encryptedIdToken)
                    preferenceEditor.putString(applyHash(encryptionKeyKey), encryptedSecretKey)
                    preferenceEditor.putString(applyHash(ivKey), encryptedIV)
                    // The marker is put in the same commit as the token entries, so readers see
                    // the new set and its marker together.
                    preferenceEditor.putInt("lastSaved", nextsave)
                    // A successful save also discards any stored failed refresh token and its key
                    // and IV.
                    preferenceEditor.remove(applyHash("lastFailedRefreshToken"))
                    preferenceEditor.remove(applyHash("access:last_failed_refresh_token_encryption_key_v2"))
                    preferenceEditor.remove(applyHash("access:last_failed_refresh_token_iv_v2"))
                    preferenceEditor.commit()
                    callback(true)
                } catch (ignored: Exception) {
                    callback(false)
                } finally {
                    // Runs on success and on failure, so a thrown encryption error cannot leave
                    // later saves locked out.
                    lockForOverwrite.release()
                }
            } catch (e: Exception) {
                callback(false)
            }
        }

        fun retrieveStoredTokens(
            context: Context,
            sharedPreferences: SharedPreferences
        ): HashMap<String, String?> {
            // Starting with four null entries means callers always find every key, even when
            // nothing is stored or decryption fails.
            val result = HashMap<String, String?>()
            result["accessToken"] = null
            result["refreshToken"] = null
            result["expiresAt"] = null
            result["idToken"] = null
            try {
                // The default here is 0 while overwriteStoredTokens uses 1; both pick the primary
                // set when no marker exists, so reading before any save finds no entries and
                // returns nulls.
                val lastSaved = sharedPreferences.getInt("lastSaved", 0)
                var accessTokenKey = "access:access_token_v2"
                var refreshTokenKey = "access:refresh_token_v2"
                var expiresKey = "access:expires_v2"
                var idTokenKey = "access:id_token_v2"
                var encryptionKeyKey = "access:encryption_key_v2"
                var ivKey = "access:iv_v2"
                if (lastSaved == 1) {
                    accessTokenKey = getAlternativeStoreKey(accessTokenKey)
                    refreshTokenKey = getAlternativeStoreKey(refreshTokenKey)
                    expiresKey = getAlternativeStoreKey(expiresKey)
                    idTokenKey = getAlternativeStoreKey(idTokenKey)
                    encryptionKeyKey = getAlternativeStoreKey(encryptionKeyKey)
                    ivKey = getAlternativeStoreKey(ivKey)
                }
                val encryptedAccessToken =
                    sharedPreferences.getString(applyHash(accessTokenKey), null)
                val encryptedRefreshToken =
                    sharedPreferences.getString(applyHash(refreshTokenKey), null)
                val encryptedExpiresAt =
                    sharedPreferences.getString(applyHash(expiresKey), null)
                val encryptedIdToken =
                    sharedPreferences.getString(applyHash(idTokenKey), null)
                val encryptedEncryptionKey =
                    sharedPreferences.getString(applyHash(encryptionKeyKey), null)
                val encryptedIV =
                    sharedPreferences.getString(applyHash(ivKey), null)
                // The id token is not required, so a stored set without one still decrypts, with
                // encryptedIdToken passed as null.
                if (encryptedAccessToken != null && encryptedRefreshToken != null && encryptedExpiresAt != null && encryptedEncryptionKey != null && encryptedIV != null) {
                    val decryptedTokens = decryptTokens(
                        context,
                        encryptedAccessToken,
                        encryptedRefreshToken,
                        encryptedExpiresAt,
                        encryptedIdToken,
                        encryptedEncryptionKey,
                        encryptedIV
                    )
                    result["accessToken"] = decryptedTokens.getString("accessToken")
                    result["refreshToken"] = decryptedTokens.getString("refreshToken")
                    result["expiresAt"] = decryptedTokens.getString("expiresAt")
                    result["idToken"] = decryptedTokens.getString("idToken")
                }
            } catch (ignored: Exception) {
            }
            return result
        }

        fun getLastRefreshToken(
            context: Context,
            sharedPreferences: SharedPreferences
        ): String? {
            // No null checks here: all three values, possibly null, go straight to
            // decryptLastFailedRefreshToken, and any exception it throws reaches the caller.
            val encryptedLastFailedRefreshToken =
                sharedPreferences.getString(applyHash("lastFailedRefreshToken"), null)
            val encryptedLastFailedRefreshTokenEncryptionKey = sharedPreferences.getString(
                applyHash("access:last_failed_refresh_token_encryption_key_v2"),
                null
            )
            val encryptedLastFailedRefreshTokenIV =
                sharedPreferences.getString(applyHash("access:last_failed_refresh_token_iv_v2"), null)
            return decryptLastFailedRefreshToken(
                context,
                encryptedLastFailedRefreshToken,
                encryptedLastFailedRefreshTokenEncryptionKey,
                encryptedLastFailedRefreshTokenIV
            )
        }

        /**
         * Writes the three entries in one commit. The next successful overwriteStoredTokens or any
         * deleteTokens removes them again.
         */
        @Throws(NoSuchAlgorithmException::class, JSONException::class)
        fun saveLastFailedRefreshToken(
            context: Context,
            preferenceEditor: SharedPreferences.Editor,
            refreshToken: String
        ) {
            val encrypted = encryptLastFailedRefreshToken(
                context,
                refreshToken
            )
            preferenceEditor.putString(
                applyHash("lastFailedRefreshToken"),
                encrypted.getString("encryptedLastFailedRefreshToken")
            )
            preferenceEditor.putString(
                applyHash("access:last_failed_refresh_token_encryption_key_v2"),
                encrypted.getString("encryptedLastFailedRefreshSecretKey")
            )
            preferenceEditor.putString(
                applyHash("access:last_failed_refresh_token_iv_v2"),
                encrypted.getString("encryptedLastFailedRefreshIV")
            )
            preferenceEditor.commit()
        }

        /**
         * Names the second key set: "access:iv_v2" becomes "access:iv_v2B" before hashing, like
         * every other key here.
         */
        private fun getAlternativeStoreKey(key: String): String {
            return key + 'B'
        }
    }

    init {
        // The file name comes from a string resource, and MODE_PRIVATE limits the file to this
        // app.
        sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.widget_shared_preferences_key),
            Context.MODE_PRIVATE
        )
        preferenceEditor = sharedPreferences.edit()
    }
}
