/*
 * Pairs a list of invitations with an optional next_after_id value from the same JSON response.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class InvitationsListResponse(
    @SerializedName("invitations") val invitations: List<InvitationResponse> = emptyList(),
    @SerializedName("next_after_id") val nextAfterId: String? = null
)
