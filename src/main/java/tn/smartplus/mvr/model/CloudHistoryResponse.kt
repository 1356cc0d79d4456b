/*
 * Holds a module's history events from JSON; evenements defaults to an empty list, while
 * nextBeforeId and retentionJours stay null when absent.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CloudHistoryResponse(
    @SerializedName("module_id") val moduleId: String = "",
    val evenements: List<CloudHistoryEvent> = emptyList(),
    @SerializedName("next_before_id") val nextBeforeId: String? = null,
    @SerializedName("retention_jours") val retentionJours: Int? = null,
)
