/*
 * Holds one Gson-parsed page of temporary access grants, a cursor for the next page and an
 * execution flag.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class TemporaryAccessListResponse(
    @SerializedName("acces_temporaires") val accesTemporaires: List<TemporaryAccess> = emptyList(),
    @SerializedName("next_after_id") val nextAfterId: String? = null,
    @SerializedName("execution_disponible") val executionDisponible: Boolean = false
)
