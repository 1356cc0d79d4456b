/*
 * Groups a summary, a warning, a nested ActionPlan, an expiry string and a remaining quota for one
 * proposition; snake_case JSON keys map onto the camelCase fields through SerializedName.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ActionPreview(
    @SerializedName("module_id") val moduleId: String = "",
    @SerializedName("proposition_id") val propositionId: String = "",
    val resume: String = "",
    val avertissement: String = "",
    val plan: ActionPlan = ActionPlan(),
    @SerializedName("expire_le") val expireLe: String = "",
    @SerializedName("quota_restant") val quotaRestant: Int = 0
)
