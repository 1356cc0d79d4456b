/*
 * Holds a list of access grants and an optional next-page client id.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ModuleAccessListResponse(
    val acces: List<ModuleAccess> = emptyList(),
    @SerializedName("next_after_client_id") val nextAfterClientId: String? = null
)
