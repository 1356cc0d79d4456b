/*
 * Describes an equipment's automation: its state, version, summary, next run time and possibly
 * missing last result.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class EquipmentAutomation(
    val id: String = "",
    val active: Boolean = false,
    val version: Int = 0,
    val resume: String = "",
    @SerializedName("prochain_passage") val prochainPassage: String = "",
    @SerializedName("dernier_resultat") val dernierResultat: String? = null
)
