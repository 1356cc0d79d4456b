/*
 * Pairs a token with a password, and neither has a default.
 */
package tn.smartplus.mvr.model

data class ResetPasswordRequest(
    val token: String,
    val password: String
)
