package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Résumé paramètres optionnel dans CloudModule. */
data class CloudModuleParametersSummary(
    @SerializedName("nom_sortie_1") val nomSortie1: String? = null,
    @SerializedName("nom_sortie_2") val nomSortie2: String? = null,
    @SerializedName("type_equipement") val typeEquipement: String? = null,
    @SerializedName("fuseau_horaire") val fuseauHoraire: String? = null
)
