/*
 * Holds one module's settings and keeps the desired and confirmed configurations side by side,
 * untyped as Any, next to their sync status.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Each constructor parameter has a default, so building it with no arguments yields the Sortie
 * labels, the volet type, Africa/Tunis and version 1.
 */
data class CloudParameters(
    @SerializedName("module_id")
    val moduleId: String = "",
    @SerializedName("nom_sortie_1")
    val nomSortie1: String = "Sortie 1",
    @SerializedName("nom_sortie_2")
    val nomSortie2: String = "Sortie 2",
    @SerializedName("type_equipement")
    val typeEquipement: String = "volet",
    @SerializedName("fuseau_horaire")
    val fuseauHoraire: String = "Africa/Tunis",
    val version: String = "1",
    @SerializedName("version_confirmee")
    val versionConfirmee: String? = null,
    @SerializedName("statut_sync")
    val statutSync: String? = null,
    @SerializedName("modifie_le")
    val modifieLe: String? = null,
    @SerializedName("configuration_souhaitee")
    val configurationSouhaitee: Any? = null,
    @SerializedName("configuration_confirmee")
    val configurationConfirmee: Any? = null
)
