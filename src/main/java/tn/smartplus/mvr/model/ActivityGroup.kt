/*
 * Maps type_evenement to type; nombre is a String that defaults to "0", not a number.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ActivityGroup(
    @SerializedName("type_evenement") val type: String = "",
    val confiance: String = "",
    val nombre: String = "0"
)
