/*
 * Wraps an API error body whose object sits under "error", which stays null when absent.
 */
package tn.smartplus.mvr.model

data class ApiErrorResponse(
    val error: ApiErrorDetail? = null,
)
