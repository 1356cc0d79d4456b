/*
 * Login request body in which Gson writes installationId as installation_id and platform defaults
 * to android.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("installation_id") val installationId: String,
    val platform: String = "android"
)
