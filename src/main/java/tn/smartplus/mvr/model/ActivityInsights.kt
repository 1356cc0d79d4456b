/*
 * Holds insight alerts for one module over a from–to range, mapped from snake_case JSON by Gson.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so fields missing from the JSON keep these values.
 */
data class ActivityInsights(
    @SerializedName("module_id") val moduleId: String = "",
    val from: String = "",
    val to: String = "",
    val methode: String = "",
    val avertissement: String = "",
    val alertes: List<InsightAlert> = emptyList(),
    @SerializedName("reference_suffisante") val referenceSuffisante: Boolean = false,
)
