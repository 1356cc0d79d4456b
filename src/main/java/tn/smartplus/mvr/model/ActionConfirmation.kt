/*
 * Holds a module id, read from the JSON key module_id, alongside nullable commande and automatisme
 * payloads.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ActionConfirmation(
    @SerializedName("module_id") val moduleId: String = "",
    val commande: CloudCommandResponse? = null,
    val automatisme: EquipmentAutomation? = null
)
