package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Body envoyé au backend pour modifier un droit d'accès existant.
 *
 * Tous les champs sont optionnels.
 */
data class PatchModuleAccessRequest(
    val droit: String? = null,
    val sorties: List<Int>? = null,
    @SerializedName("plages_autorisees")
    val plagesAutorisees: List<PlageHoraire>? = null,
    @SerializedName("autoriser_config")
    val autoriserConfig: Boolean? = null
)
