/*
 * Carries the created temporary access, an optional token and link, and whether execution is
 * available.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class CreateTemporaryAccessResponse(
    val acces: TemporaryAccess,
    val token: String? = null,
    @SerializedName("execution_disponible") val executionDisponible: Boolean = false,
    val lien: String? = null
)
