/*
 * Holds the status and message answering a forgotten-password request, both empty by default.
 */
package tn.smartplus.mvr.model

data class ForgotPasswordResponse(
    val status: String = "",
    val message: String = ""
)
