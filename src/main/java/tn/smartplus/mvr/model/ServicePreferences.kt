package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Préférences de notices d'un module. */
data class ServicePreferences(
    @SerializedName("module_id") val moduleId: String = "",
    val frequence: String = "off",
    val heure: Int = 8,
    val alertes: Boolean = false,
    val version: Int = 0,
    /** Prochain rapport planifié. */
    @SerializedName("prochain_rapport") val prochainRapport: String? = null,
)
