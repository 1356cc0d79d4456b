package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * État des automatisations d'un module.
 */
data class EquipmentAutomations(
    @SerializedName("module_id") val moduleId: String = "",
    val items: List<EquipmentAutomation> = emptyList()
)
