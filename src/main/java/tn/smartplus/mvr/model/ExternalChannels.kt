package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Canaux externes d'un module. */
data class ExternalChannels(
    @SerializedName("module_id") val moduleId: String = "",
    @SerializedName("smtp_disponible") val smtpDisponible: Boolean = false,
    val items: List<ExternalChannel> = emptyList(),
    val livraisons: List<ExternalDelivery> = emptyList()
)
