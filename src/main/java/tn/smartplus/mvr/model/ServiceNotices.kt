package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Page de notices d'un module. */
data class ServiceNotices(
    @SerializedName("module_id") val moduleId: String = "",
    val items: List<ServiceNotice> = emptyList(),
    /** Curseur de la page suivante. */
    @SerializedName("next_before_id") val nextBeforeId: String? = null,
)
