/*
 * Describes one offer and answers whether its millimes price is set and whether it is free.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CloudOffer(
    val code: String = "",
    val nom: String = "",
    @SerializedName("prix_millimes")
    val prixMillimes: Long? = null,
    @SerializedName("prix_configure")
    val prixConfigure: Boolean = false,
    @SerializedName("historique_jours")
    val historiqueJours: Int = 7,
    val fonctions: Map<String, Any>? = null
) {
    /**
     * A null price yields false here, so an unpriced offer never counts as free.
     */
    fun isFree(): Boolean = prixMillimes != null && prixMillimes == 0L

    fun isPriceConfigured(): Boolean = prixMillimes != null
}
