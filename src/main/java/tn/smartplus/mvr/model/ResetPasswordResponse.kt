/*
 * Wraps one status string whose default allows construction with no arguments.
 */
package tn.smartplus.mvr.model

data class ResetPasswordResponse(
    val status: String = ""
)
