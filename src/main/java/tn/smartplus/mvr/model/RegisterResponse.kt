/*
 * Holds a status and a message, each with a default at construction.
 */
package tn.smartplus.mvr.model

data class RegisterResponse(
    val status: String = "",
    val message: String = ""
)
