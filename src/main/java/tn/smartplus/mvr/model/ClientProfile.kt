/*
 * Gson mapping of a client profile, embedded in AuthResponse and AuthTokens.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * telephone, adresse and creeLe are nullable; emailVerifie defaults to false.
 */
data class ClientProfile(
    val id: String = "",
    val nom: String = "",
    val email: String = "",
    val telephone: String? = null,
    val adresse: String? = null,
    @SerializedName("email_verifie") val emailVerifie: Boolean = false,
    val statut: String = "",
    @SerializedName("cree_le") val creeLe: String? = null
)
