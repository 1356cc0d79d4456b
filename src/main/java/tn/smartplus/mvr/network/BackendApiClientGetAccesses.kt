/*
 * Fetches one page of a module's access list: the module ID is validated, the limit is clamped,
 * and an optional cursor is validated and URL-encoded before the authenticated GET. Any validation
 * error comes back as a failed Result.
 */
package tn.smartplus.mvr.network

import java.net.URLEncoder

import tn.smartplus.mvr.model.ModuleAccessListResponse

internal suspend fun BackendApiClient.getAccesses(
    moduleId: String, limit: Int, afterClientId: String?
): Result<ModuleAccessListResponse> {
    val validModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }
    // For example, a limit of 0 becomes 1 and a limit of 500 becomes 100.
    val safeLimit = limit.coerceIn(1, 100)

    val pageUrl = buildString {
        append("modules/$validModuleId/access?limit=$safeLimit")
        // A null or blank cursor asks for the first page, with no after_client_id parameter.
        if (!afterClientId.isNullOrBlank()) {
            val validAfterClientId = try {
                BackendApiClient.validateCursor(afterClientId, "afterClientId")
            } catch (e: Exception) {
                return Result.failure(e)
            }
            append("&after_client_id=${URLEncoder.encode(validAfterClientId, "UTF-8")}")
        }
    }

    return executeAuthenticatedGet(pageUrl, ModuleAccessListResponse::class.java)
}
