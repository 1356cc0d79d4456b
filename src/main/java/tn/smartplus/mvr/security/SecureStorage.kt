/*
 * Keeps auth tokens and other secrets encrypted at rest. Each write runs encrypt under lock and
 * commits. Each read goes through readSecret, which reports a missing entry, a decrypt failure or
 * the plain text; getAuthTokens and retrieveAndDecrypt build on it. The AES key is loaded or
 * created on first encrypt or decrypt and reused for the life of the instance.
 */
package tn.smartplus.mvr.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import tn.smartplus.mvr.model.AuthTokens
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * ISecureStorage over the app's private SharedPreferences. Values are AES-GCM encrypted with a
 * key kept in its own private file; each value stores its IV in front of the cipher text. Every
 * write is committed, so a true result means the value is on disk.
 */
class SecureStorage(context: Context) : ISecureStorage {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val keyPrefs: SharedPreferences =
        context.getSharedPreferences(KEY_PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val lock = Any()

    /**
     * Resolved once per instance. A stored Base64 key is decoded; otherwise a 256-bit key is
     * generated and committed to keyPrefs, so later instances decrypt the same values. Taking lock
     * here also works inside callers that already hold it, because JVM monitors are reentrant.
     */
    private val key: SecretKey by lazy {
        synchronized(lock) {
            val stored = keyPrefs.getString(KEY_AES, null)
            if (stored != null) {
                SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
            } else {
                val generated = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
                keyPrefs.edit()
                    .putString(KEY_AES, Base64.encodeToString(generated.encoded, Base64.NO_WRAP))
                    .commit()
                generated
            }
        }
    }

    private fun encrypt(plainText: String): String {
        // A fresh 12-byte IV on each call makes equal plain texts encrypt differently. The layout
        // is IV, then cipher text, then a 16-byte tag: "abc" gives 12 + 3 + 16 = 31 bytes before
        // Base64.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read from bytes 0..11 and the rest is decrypted. A wrong key, altered data or
        // a too-short value throws, and readSecret turns that into Failure.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }

    /**
     * Null covers a missing entry, a decrypt failure and JSON that Gson cannot parse.
     */
    override fun getAuthTokens(): AuthTokens? = synchronized(lock) {
        (readSecret(KEY_TOKENS) as? SecureReadResult.Success)
            ?.let { runCatching { gson.fromJson(it.value, AuthTokens::class.java) }.getOrNull() }
    }

    override fun saveAuthTokens(tokens: AuthTokens): Boolean =
        encryptAndStore(KEY_TOKENS, gson.toJson(tokens))

    /**
     * The tokens and the cleared flag go in one editor commit, so they land together. An exception
     * from encrypt returns false before anything is written.
     */
    override fun saveTokensAndClearRefreshInFlight(tokens: AuthTokens): Boolean = synchronized(lock) {
        try {
            prefs.edit()
                .putString(KEY_TOKENS, encrypt(gson.toJson(tokens)))
                .putBoolean(KEY_REFRESH_IN_FLIGHT, false)
                .commit()
        } catch (_: Exception) {
            false
        }
    }

    override fun clearAuthTokens(): Boolean = remove(KEY_TOKENS)

    /**
     * Reads the flag without taking lock.
     */
    override fun isRefreshInFlight(): Boolean = prefs.getBoolean(KEY_REFRESH_IN_FLIGHT, false)

    override fun setRefreshInFlight(inFlight: Boolean): Boolean = synchronized(lock) {
        prefs.edit().putBoolean(KEY_REFRESH_IN_FLIGHT, inFlight).commit()
    }

    /**
     * Here key is the preference name; encrypt still uses the AES key property.
     */
    override fun encryptAndStore(key: String, plainText: String): Boolean = synchronized(lock) {
        try {
            prefs.edit().putString(key, encrypt(plainText)).commit()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * defaultValue is returned both when nothing is stored and when decryption fails.
     */
    override fun retrieveAndDecrypt(key: String, defaultValue: String): String =
        (readSecret(key) as? SecureReadResult.Success)?.value ?: defaultValue

    override fun remove(key: String): Boolean = synchronized(lock) {
        prefs.edit().remove(key).commit()
    }

    /**
     * Three outcomes: KeyNotFound when nothing is stored, Success with the plain text, or Failure
     * carrying the exception.
     */
    override fun readSecret(key: String): SecureReadResult = synchronized(lock) {
        val stored = prefs.getString(key, null) ?: return SecureReadResult.KeyNotFound
        try {
            SecureReadResult.Success(decrypt(stored))
        } catch (e: Exception) {
            SecureReadResult.Failure(e)
        }
    }

    companion object {
        private const val PREFS_NAME = "smartplus_secure"
        private const val KEY_PREFS_NAME = "smartplus_secure_key"
        private const val KEY_AES = "aes_key"
        private const val KEY_TOKENS = "auth_tokens"
        private const val KEY_REFRESH_IN_FLIGHT = "refresh_in_flight"
    }
}
