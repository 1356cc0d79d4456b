/*
 * Holds one history event parsed from JSON, mapping snake_case keys through @SerializedName;
 * absent keys leave Booleans false, optional fields null and strings empty.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Because details is typed Any?, Gson builds maps, lists, strings or Doubles to match the JSON;
 * typeEvenement has no backing field, so Gson never reads or writes it.
 */
data class CloudHistoryEvent(
    val id: String = "",
    @SerializedName("event_id") val eventId: String? = null,
    @SerializedName("commande_id") val commandeId: String? = null,
    @SerializedName("type") val type: String = "",
    @SerializedName("acteur_type") val acteurType: String = "",
    @SerializedName("acteur_nom") val acteurNom: String? = null,
    val canal: String = "",
    val confiance: String = "",
    @SerializedName("date_evenement") val dateEvenement: String? = null,
    @SerializedName("recu_le") val recuLe: String? = null,
    @SerializedName("horloge_fiable") val horlogeFiable: Boolean = false,
    val details: Any? = null,
    @SerializedName("par_moi") val parMoi: Boolean = false,
) {
    // Alias of [type].
    val typeEvenement: String
        get() = type
}
