package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST auth/forgot-password; the caller trims and lower-cases the address.
 */
data class ForgotPasswordRequest(
    @SerializedName("email") val email: String
)
