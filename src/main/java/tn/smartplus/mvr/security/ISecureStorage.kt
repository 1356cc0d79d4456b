/*
 * Declares a storage contract for auth tokens, a refresh-in-flight flag, and encrypted string
 * values stored under string keys.
 */
package tn.smartplus.mvr.security

import tn.smartplus.mvr.model.AuthTokens

interface ISecureStorage {
    fun getAuthTokens(): AuthTokens?
    fun saveAuthTokens(tokens: AuthTokens): Boolean
    fun saveTokensAndClearRefreshInFlight(tokens: AuthTokens): Boolean
    fun clearAuthTokens(): Boolean
    fun isRefreshInFlight(): Boolean
    fun setRefreshInFlight(inFlight: Boolean): Boolean
    fun encryptAndStore(key: String, plainText: String): Boolean
    fun retrieveAndDecrypt(key: String, defaultValue: String = ""): String
    fun remove(key: String): Boolean
    /**
     * Unlike retrieveAndDecrypt, which returns a plain String, this reports a missing key or a
     * failure as separate results.
     */
    fun readSecret(key: String): SecureReadResult
}
