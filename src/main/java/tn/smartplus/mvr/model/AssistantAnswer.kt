/*
 * Holds an assistant reply for one module, with its sources and a warning.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * quotaRestant stays null when "quota_restant" is absent, unlike the other fields, which default
 * to empty or false.
 */
data class AssistantAnswer(
    @SerializedName("module_id") val moduleId: String = "",
    val reponse: String = "",
    val sources: List<String> = emptyList(),
    val avertissement: String = "",
    @SerializedName("quota_restant") val quotaRestant: Int? = null,
    @SerializedName("echantillon_limite") val echantillonLimite: Boolean = false,
)
