package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Une notice reçue par un module. Champs top-level gardés "à plat", et le
 * contenu métier regroupé dans `contenu`.
 */
data class ServiceNotice(
    val id: String = "",
    val type: String = "",
    val contenu: ServiceNoticeContent = ServiceNoticeContent(),
    @SerializedName("cree_le") val creeLe: String = "",
    @SerializedName("lu_le") val luLe: String? = null,
)
