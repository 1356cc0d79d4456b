package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Bloc « abonnement » d'une connexion Cloud ; tous les champs sont facultatifs. */
data class CloudSubscription(
    val id: String? = null,
    @SerializedName("debut_le") val debutLe: String? = null,
    @SerializedName("fin_le") val finLe: String? = null,
)
