/*
 * Carries one token, serialized under the refresh_token JSON key.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String
)
