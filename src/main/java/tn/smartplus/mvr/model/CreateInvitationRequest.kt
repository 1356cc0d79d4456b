package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Demande de création d'une invitation. */
data class CreateInvitationRequest(
    val email: String,
    val droit: String = "commande",
    @SerializedName("expire_seconds") val expireSeconds: Int = 172800,
    val delivery: String = "manual",
    val sorties: List<Int> = listOf(1, 2),
    @SerializedName("plages_autorisees") val plagesAutorisees: List<PlageHoraire> = emptyList(),
    @SerializedName("autoriser_config") val autoriserConfig: Boolean = false,
)
