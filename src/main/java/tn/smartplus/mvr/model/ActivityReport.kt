/*
 * Holds one module's grouped activity for a from–to range, read from snake_case JSON.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * When "sans_donnees" is absent, sansDonnees stays true, so the report reads as having no data.
 */
data class ActivityReport(
    @SerializedName("module_id") val moduleId: String = "",
    val from: String = "",
    val to: String = "",
    val groupes: List<ActivityGroup> = emptyList(),
    @SerializedName("sans_donnees") val sansDonnees: Boolean = true,
    val message: String = "",
)
