/*
 * Gson body for a cloud command: commande_id, action, optional arguments, and ttl_seconds
 * defaulting to 10.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CloudCommandRequest(
    @SerializedName("commande_id") val commandeId: String,
    val action: String,
    val arguments: Map<String, Any>? = null,
    @SerializedName("ttl_seconds") val ttlSeconds: Int = 10
)
