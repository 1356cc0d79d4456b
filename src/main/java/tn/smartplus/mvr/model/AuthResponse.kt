/*
 * Gson mapping of an authentication reply, with snake_case JSON keys bound through
 * @SerializedName.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default; tokenType starts as Bearer and client as null.
 */
data class AuthResponse(
    @SerializedName("token_type") val tokenType: String = "Bearer",
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String = "",
    @SerializedName("access_expire_le") val accessExpireLe: String = "",
    @SerializedName("refresh_expire_le") val refreshExpireLe: String = "",
    val client: ClientProfile? = null
)
