package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Site sur le Cloud. */
data class CloudSite(
    val id: String = "",
    val nom: String = "",
    val adresse: String? = null,
    @SerializedName("fuseau_horaire") val fuseauHoraire: String? = null,
    @SerializedName("nb_modules") val nbModules: Int = 0,
    @SerializedName("cree_le") val creeLe: String? = null,
)
