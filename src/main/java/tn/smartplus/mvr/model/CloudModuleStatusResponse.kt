/*
 * Carries one module's status record; SerializedName maps snake_case JSON keys onto properties,
 * and optional values default to null.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CloudModuleStatusResponse(
    @SerializedName("module_id")
    val moduleId: String = "",
    val disponibilite: String = "inconnue",
    val fraicheur: String = "inconnu",
    @SerializedName("recu_le")
    val recuLe: String? = null,
    @SerializedName("age_s")
    val ageS: Int? = null,
    val etat: ModuleStatus? = null
)
