/*
 * Describes a request to create a temporary access that runs a named action with arguments.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CreateTemporaryAccessRequest(
    val nom: String,
    val action: String,
    val arguments: Map<String, Any> = emptyMap(),
    @SerializedName("debut_le") val debutLe: String? = null,
    @SerializedName("expire_seconds") val expireSeconds: Int = 3600,
    @SerializedName("max_utilisations") val maxUtilisations: Int = 1
)
