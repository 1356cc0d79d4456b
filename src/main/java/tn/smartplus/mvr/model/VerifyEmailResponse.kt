/*
 * Wraps a single status string, which defaults to empty when not supplied.
 */
package tn.smartplus.mvr.model

data class VerifyEmailResponse(
    val status: String = "",
)
