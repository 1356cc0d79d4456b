/*
 * Pairs an alert code with its message, both defaulting to empty strings.
 */
package tn.smartplus.mvr.model

data class InsightAlert(
    val code: String = "",
    val message: String = ""
)
