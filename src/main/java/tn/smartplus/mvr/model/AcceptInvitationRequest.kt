package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST invitations/accept; the caller trims and checks the token.
 */
data class AcceptInvitationRequest(
    @SerializedName("token") val token: String
)
