/*
 * Requests one page of a module's temporary accesses by authenticated GET, with the module id and
 * cursor checked first and any check failure returned as a failed Result.
 */
package tn.smartplus.mvr.network

import java.net.URLEncoder

import tn.smartplus.mvr.model.TemporaryAccessListResponse

suspend fun BackendApiClient.getTemporaryAccesses(
    moduleId: String,
    limit: Int,
    afterId: String?,
): Result<TemporaryAccessListResponse> {
    val safeModuleId = try { BackendApiClient.validateModuleId(moduleId) } catch (e: Exception) { return Result.failure(e) }
    // A limit of -5 is sent as 1 and 1000 as 100.
    val safeLimit = limit.coerceIn(1, 100)
    val endpoint = buildString {
        append("modules/$safeModuleId/temporary-access?limit=$safeLimit")
        // A null or blank afterId leaves out after_id entirely, so no cursor is sent.
        if (!afterId.isNullOrBlank()) {
            val safeAfterId = try { BackendApiClient.validateCursor(afterId, "afterId") } catch (e: Exception) { return Result.failure(e) }
            // The checked cursor is URL-encoded so characters such as & cannot split the query
            // string.
            append("&after_id=${URLEncoder.encode(safeAfterId, "UTF-8")}")
        }
    }
    return executeAuthenticatedGet(endpoint, TemporaryAccessListResponse::class.java)
}
