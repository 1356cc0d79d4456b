/*
 * Holds one page of a snapshot reply as Gson reads it, with snake_case JSON keys bound to
 * camelCase properties through SerializedName.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and keys missing from
 * the JSON keep these fallback values.
 */
data class SnapshotPageResponse(
    @SerializedName("snapshot_id")
    val snapshotId: String = "",
    @SerializedName("server_time")
    val serverTime: String? = null,
    val page: Int = 1,
    val limite: Int = 50,
    val modules: List<CloudModule> = emptyList(),
    val complete: Boolean = false,
    @SerializedName("next_page_token")
    val nextPageToken: String? = null,
    val profil: ClientProfile? = null,
    val sites: List<CloudSite>? = null,
    val ressources: List<String>? = null,
    @SerializedName("non_disponibles")
    val nonDisponibles: List<String>? = null,
    @SerializedName("module_ids")
    val moduleIds: List<String>? = null
)
