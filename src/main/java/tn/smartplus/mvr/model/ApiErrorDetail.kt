/*
 * Holds one API error's code and message, with an optional request id and details map.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ApiErrorDetail(
    val code: String = "",
    val message: String = "",
    @SerializedName("request_id") val requestId: String? = null,
    val details: Map<String, Any>? = null,
)
