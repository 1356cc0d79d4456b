/*
 * Token pair with expiry strings; only client has a default.
 */
package tn.smartplus.mvr.model

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val accessExpireLe: String,
    val refreshExpireLe: String,
    val client: ClientProfile? = null
)
