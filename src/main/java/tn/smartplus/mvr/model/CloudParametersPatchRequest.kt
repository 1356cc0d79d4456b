package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Paramètres du module modifiables depuis l'app. Seul `expectedVersion` est obligatoire ;
 * les autres champs restent `null` quand ils ne sont pas modifiés.
 */
data class CloudParametersPatchRequest(
    @SerializedName("expected_version") val expectedVersion: String,
    @SerializedName("nom_sortie_1") val nomSortie1: String? = null,
    @SerializedName("nom_sortie_2") val nomSortie2: String? = null,
    @SerializedName("type_equipement") val typeEquipement: String? = null,
    @SerializedName("fuseau_horaire") val fuseauHoraire: String? = null,
)
