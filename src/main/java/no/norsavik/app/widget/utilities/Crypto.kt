/*
 * Encrypts token strings with a hybrid scheme and reverses it. Each encrypt call makes a new
 * AES-256 key and 16-byte IV, encrypts every string with AES/CBC, then wraps the key and IV with
 * the RSA public key held in the Android Keystore under Constants.ALIAS. Outputs are Base64 text
 * returned in a JSONObject under fixed names. The decrypt methods take those strings back, unwrap
 * key and IV with the private key and decrypt, retrying as raw bytes when a step throws. No step
 * throws to the caller: a failed step becomes null. applyHash is a separate SHA-256 hex helper.
 */
package no.norsavik.app.widget.utilities

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import org.json.JSONObject

class Crypto {

    companion object {

        fun encryptTokens(
            context: Context,
            accessToken: String,
            refreshToken: String,
            expiresAt: String,
            idToken: String
        ): JSONObject {

            // One key and IV serve all four tokens of this call, and the wrapped key and IV go
            // into the same JSONObject, so these six fields must be stored and passed back
            // together.
            val secretKey: SecretKey = generateSecretKey()
            val iv: ByteArray = generateIV()

            val encryptedAccessToken = applyAES(accessToken, secretKey, iv)
            val encryptedRefreshToken = applyAES(refreshToken, secretKey, iv)
            val encryptedExpiresAt = applyAES(expiresAt, secretKey, iv)
            val encryptedIdToken = applyAES(idToken, secretKey, iv)
            // secretKey.encoded is the raw 32-byte key. With a 2048-bit key and PKCS#1 padding,
            // RSA accepts at most 256 - 11 = 245 bytes, so both the key and the 16-byte IV fit in
            // one block.
            val encryptedSecretKey = applyRSA(context, secretKey.encoded)
            val encryptedIV = applyRSA(context, iv)

            // org.json's put removes the name when the value is null, so a step that failed leaves
            // its field absent instead of holding null.
            val jsonResult = JSONObject()
            jsonResult.put("encryptedAccessToken", encryptedAccessToken)
            jsonResult.put("encryptedRefreshToken", encryptedRefreshToken)
            jsonResult.put("encryptedExpiresAt", encryptedExpiresAt)
            jsonResult.put("encryptedIdToken", encryptedIdToken)
            jsonResult.put("encryptedSecretKey", encryptedSecretKey)
            jsonResult.put("encryptedIV", encryptedIV)

            return jsonResult
        }

        fun decryptTokens(
            context: Context,
            encryptedAccessToken: String?,
            encryptedRefreshToken: String?,
            encryptedExpiresAt: String?,
            encryptedIdToken: String?,
            encryptedSecretKey: String?,
            encryptedIV: String?
        ): JSONObject {

            var accessToken: String? = null
            var refreshToken: String? = null
            var expiresAt: String? = null
            var idToken: String? = null

            // Only the ID token may be missing. If any other input is null, or key or IV
            // unwrapping fails below, every output field is left absent.
            if (encryptedAccessToken != null && encryptedRefreshToken != null && encryptedExpiresAt != null && encryptedSecretKey != null && encryptedIV != null) {

                // The stored strings are turned back through ISO-8859-1 into the Base64 bytes they
                // came from before RSA unwrapping.
                val secretKey = removeRSA(context, Converter.convertStringToByteArray(encryptedSecretKey))
                val iv = removeRSA(context, Converter.convertStringToByteArray(encryptedIV))

                if (secretKey != null && iv != null) {
                    accessToken = removeAES(encryptedAccessToken, secretKey, iv)
                    refreshToken = removeAES(encryptedRefreshToken, secretKey, iv)
                    expiresAt = removeAES(encryptedExpiresAt, secretKey, iv)
                    if (encryptedIdToken != null) idToken = removeAES(encryptedIdToken, secretKey, iv)
                }
            }

            val jsonResult = JSONObject()
            jsonResult.put("accessToken", accessToken)
            jsonResult.put("refreshToken", refreshToken)
            jsonResult.put("expiresAt", expiresAt)
            jsonResult.put("idToken", idToken)

            return jsonResult
        }

        /**
         * Same scheme as encryptTokens, for a single refresh token with its own key and IV, under
         * different field names.
         */
        fun encryptLastFailedRefreshToken(context: Context, refreshToken: String): JSONObject {

            val secretKey: SecretKey = generateSecretKey()
            val iv: ByteArray = generateIV()

            val encryptedRefreshToken = applyAES(refreshToken, secretKey, iv)
            val encryptedSecretKey = applyRSA(context, secretKey.encoded)
            val encryptedIV = applyRSA(context, iv)

            val jsonResult = JSONObject()
            jsonResult.put("encryptedLastFailedRefreshToken", encryptedRefreshToken)
            jsonResult.put("encryptedLastFailedRefreshSecretKey", encryptedSecretKey)
            jsonResult.put("encryptedLastFailedRefreshIV", encryptedIV)

            return jsonResult
        }

        fun decryptLastFailedRefreshToken(
            context: Context,
            encryptedLastFailedRefreshToken: String?,
            encryptedSecretKey: String?,
            encryptedIV: String?
        ): String? {

            // Stays null when any input is missing or either unwrap fails, and a null from
            // removeAES also passes through.
            var result: String? = null

            if (encryptedLastFailedRefreshToken != null && encryptedSecretKey != null && encryptedIV != null) {

                val secretKey = removeRSA(context, Converter.convertStringToByteArray(encryptedSecretKey))
                val iv = removeRSA(context, Converter.convertStringToByteArray(encryptedIV))

                if (secretKey != null && iv != null) {
                    result = removeAES(encryptedLastFailedRefreshToken, secretKey, iv)
                }
            }

            return result
        }

        /**
         * Example: a 20-byte token pads under PKCS#7 to 32 bytes and encodes to 44 Base64
         * characters. Input goes through ISO-8859-1 first, so characters above U+00FF become '?'
         * before encryption.
         */
        private fun applyAES(dataToEncrypt: String, secretKey: SecretKey, iv: ByteArray): String? {

            return try {

                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    secretKey,
                    IvParameterSpec(iv)
                )

                val encryptedBytes =
                    Base64.encode(
                        cipher.doFinal(Converter.convertStringToByteArray(dataToEncrypt)),
                        Base64.NO_WRAP
                    )

                return Converter.convertByteArrayToString(encryptedBytes)

            } catch (exception: Exception) {

                return null
            }
        }

        /**
         * First reads the string as Base64 text. If decoding or decryption throws, for example on
         * bad padding, it retries with the string's bytes taken as raw ciphertext, and only that
         * second failure yields null.
         */
        private fun removeAES(dataToDecrypt: String, secretKey: ByteArray, iv: ByteArray): String? {

            return try {

                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(secretKey, "AES"),
                    IvParameterSpec(iv)
                )

                val decodedData =
                    Base64.decode(Converter.convertStringToByteArray(dataToDecrypt), Base64.NO_WRAP)

                val plainText = cipher.doFinal(decodedData)

                return Converter.convertByteArrayToString(plainText)

            } catch (exception: Exception) {

                return removeAESWithoutBase64(dataToDecrypt, secretKey, iv)
            }
        }

        private fun removeAESWithoutBase64(dataToDecrypt: String, secretKey: ByteArray, iv: ByteArray): String? {

            return try {

                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(secretKey, "AES"),
                    IvParameterSpec(iv)
                )

                val plainText = cipher.doFinal(Converter.convertStringToByteArray(dataToDecrypt))

                return Converter.convertByteArrayToString(plainText)

            } catch (exception: Exception) {

                return null
            }
        }

        /**
         * If getKeyPair fell back to a pair of nulls, init throws and the result is null. The
         * SecureRandom feeds the PKCS#1 padding, so wrapping the same bytes twice gives different
         * ciphertexts.
         */
        private fun applyRSA(context: Context, dataToEncrypt: ByteArray): String? {

            return try {

                val publicKey = getKeyPair(context).public
                val inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey, SecureRandom())
                val encryptedBytes =
                    Base64.encode(inputCipher.doFinal(dataToEncrypt), Base64.NO_WRAP)

                Converter.convertByteArrayToString(encryptedBytes)

            } catch (exception: Exception) {

                return null
            }
        }

        /**
         * The input is the bytes of the stored Base64 string. On any exception it tries them again
         * as raw RSA ciphertext through removeRSAWithoutBase64.
         */
        private fun removeRSA(context: Context, dataToDecrypt: ByteArray): ByteArray? {

            return try {

                val privateKey = getKeyPair(context).private
                val inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                inputCipher.init(Cipher.DECRYPT_MODE, privateKey)

                inputCipher.doFinal(Base64.decode(dataToDecrypt, Base64.NO_WRAP))

            } catch (exception: Exception) {

                return removeRSAWithoutBase64(context, dataToDecrypt)
            }
        }

        private fun removeRSAWithoutBase64(context: Context, dataToDecrypt: ByteArray): ByteArray? {

            return try {

                val privateKey = getKeyPair(context).private
                val inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                inputCipher.init(Cipher.DECRYPT_MODE, privateKey)
                inputCipher.doFinal(dataToDecrypt)

            } catch (exception: Exception) {

                return null
            }
        }

        /**
         * BigInteger with signum 1 reads the 32-byte digest as unsigned, and toString(16) omits
         * leading zero digits. The loop prepends zeros only while the string is under 32
         * characters.
         */
        fun applyHash(dataToHash: String): String {

            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(Converter.convertStringToByteArray(dataToHash))
            val bigInteger = BigInteger(1, hash)
            val hexadecimalNumber = StringBuilder(bigInteger.toString(16))

            while (hexadecimalNumber.length < 32) {
                hexadecimalNumber.insert(0, "0")
            }

            return hexadecimalNumber.toString()
        }

        /**
         * This method and generateKeyPair both synchronize on the companion object, and the lock
         * is reentrant, so the nested generateKeyPair call does not block. The keystore is loaded
         * on every call and the pair is created if the alias is missing. Any exception returns
         * KeyPair(null, null), which makes the cipher init in callers throw.
         */
        @Synchronized
        private fun getKeyPair(context: Context): KeyPair {

            var keyPair: KeyPair

            try {

                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)

                if (!keyStore.containsAlias(Constants.ALIAS)) generateKeyPair(context)

                // AndroidKeyStore takes no password, hence null. The public key is read from the
                // certificate stored with the pair.
                val privateKey = keyStore.getKey(Constants.ALIAS, null) as PrivateKey
                val publicKey = keyStore.getCertificate(Constants.ALIAS).publicKey

                keyPair = KeyPair(publicKey, privateKey)

            } catch (exception: Exception) {

                keyPair = KeyPair(null, null)
            }

            return keyPair
        }

        @Synchronized
        private fun generateKeyPair(context: Context) {

            try {

                val keyPairGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
                )

                // Validity runs from one year before now to 1000 years after, so a device clock
                // set back by less than a year still accepts the key.
                val start: Calendar = Calendar.getInstance()
                start.add(Calendar.YEAR, -1)

                val end: Calendar = Calendar.getInstance()
                end.add(Calendar.YEAR, 1000)

                // The only allowed padding is PKCS#1, matching the RSA/ECB/PKCS1Padding
                // transformation in applyRSA and removeRSA. The two must change together or cipher
                // init fails.
                val parameterSpec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
                    Constants.ALIAS,
                    KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
                )
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setKeySize(2048)
                    .setKeyValidityStart(start.time)
                    .setKeyValidityEnd(end.time)
                    .setCertificateSubject(X500Principal("CN=${Constants.ALIAS}"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .build()

                keyPairGenerator.initialize(parameterSpec)
                // The pair is stored in the keystore under the alias. The returned object is
                // dropped because getKeyPair reads the pair back from there.
                keyPairGenerator.generateKeyPair()

            } catch (exception: Exception) {

                // Ignored; getKeyPair then falls back to an empty key pair
            }
        }

        private fun generateSecretKey(): SecretKey {

            val keyGenerator: KeyGenerator = KeyGenerator.getInstance("AES")
            // A 256-bit key, so encoded yields 32 bytes.
            keyGenerator.init(256, SecureRandom())

            return keyGenerator.generateKey()
        }

        private fun generateIV(): ByteArray {

            val ivBytes: ByteArray

            val secureRandom = SecureRandom()
            // 16 bytes, the AES block size that CBC requires for its IV.
            ivBytes = ByteArray(16)
            secureRandom.nextBytes(ivBytes)

            return ivBytes
        }
    }
}
