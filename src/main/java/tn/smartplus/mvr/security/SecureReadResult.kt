/*
 * Models a read outcome: the found value, a missing key, or a failure carrying its cause.
 */
package tn.smartplus.mvr.security

sealed class SecureReadResult {
    data class Success(val value: String) : SecureReadResult()
    object KeyNotFound : SecureReadResult()
    data class Failure(val cause: Throwable) : SecureReadResult()
}
