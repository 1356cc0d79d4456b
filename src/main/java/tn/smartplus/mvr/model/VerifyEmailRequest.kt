package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST auth/verify-email; the caller trims the token.
 */
data class VerifyEmailRequest(
    @SerializedName("token") val token: String
)
