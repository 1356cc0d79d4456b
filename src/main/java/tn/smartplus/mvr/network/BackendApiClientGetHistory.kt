/*
 * Fetches one page of a module's cloud history. The module ID is validated, the limit goes into
 * the query as given, and a non-blank beforeId is validated and URL-encoded. Validation errors
 * come back as failed Results; otherwise the authenticated GET result is returned.
 */
package tn.smartplus.mvr.network

import java.net.URLEncoder

import tn.smartplus.mvr.model.CloudHistoryResponse

internal suspend fun BackendApiClient.getHistoryRequest(
    moduleId: String, limit: Int, beforeId: String?
): Result<CloudHistoryResponse> {
    val validModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }

    val url = buildString {
        append("modules/$validModuleId/history?limit=$limit")
        if (!beforeId.isNullOrBlank()) {
            val validBeforeId = try {
                BackendApiClient.validateCursor(beforeId, "beforeId")
            } catch (e: Exception) {
                return Result.failure(e)
            }
            append("&before_id=${URLEncoder.encode(validBeforeId, "UTF-8")}")
        }
    }

    return executeAuthenticatedGet(url, CloudHistoryResponse::class.java)
}
