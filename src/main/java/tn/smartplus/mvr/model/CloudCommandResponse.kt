/*
 * Holds a cloud command's state as parsed from JSON, with @SerializedName mapping snake_case keys
 * to fields; timestamps such as creeLe and executeeLe stay raw strings, not parsed dates.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use,
 * leaving absent keys at defaults such as niveauPreuve "aucune".
 */
data class CloudCommandResponse(
    @SerializedName("commande_id") val commandeId: String = "",
    @SerializedName("module_id") val moduleId: String = "",
    val action: String = "",
    val arguments: Map<String, Any>? = null,
    val statut: String = "",
    @SerializedName("niveau_preuve") val niveauPreuve: String = "aucune",
    val message: String = "",
    @SerializedName("expire_le") val expireLe: String? = null,
    @SerializedName("cree_le") val creeLe: String? = null,
    @SerializedName("publiee_le") val publieeLe: String? = null,
    @SerializedName("acceptee_le") val accepteeLe: String? = null,
    @SerializedName("executee_le") val executeeLe: String? = null,
    @SerializedName("erreur_code") val erreurCode: String? = null,
)
