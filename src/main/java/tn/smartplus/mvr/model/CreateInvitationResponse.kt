/*
 * Carries the reply to creating an invitation; delivery defaults to manual, and the token may be
 * null.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CreateInvitationResponse(
    val invitation: InvitationResponse,
    val delivery: String = "manual",
    @SerializedName("email_sent")
    val emailSent: Boolean = false,
    val token: String? = null
)
