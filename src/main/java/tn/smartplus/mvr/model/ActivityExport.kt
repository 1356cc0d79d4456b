/*
 * Carries contenu for a from–to span as plain strings; nextBeforeId stays null unless the JSON
 * supplies next_before_id.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ActivityExport(
    @SerializedName("module_id") val moduleId: String = "",
    val contenu: String = "",
    val from: String = "",
    val to: String = "",
    @SerializedName("next_before_id") val nextBeforeId: String? = null
)
