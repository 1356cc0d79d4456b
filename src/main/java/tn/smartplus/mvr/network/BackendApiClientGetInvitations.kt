/*
 * Builds the query for one page of a module's invitations and fetches it by authenticated GET,
 * turning validation exceptions into a failed Result instead of throwing.
 */
package tn.smartplus.mvr.network

import java.net.URLEncoder

import tn.smartplus.mvr.model.InvitationsListResponse

suspend fun BackendApiClient.getInvitations(
    moduleId: String,
    limit: Int,
    afterId: String?,
): Result<InvitationsListResponse> {
    val safeModuleId = try { BackendApiClient.validateModuleId(moduleId) } catch (e: Exception) { return Result.failure(e) }
    // Out-of-range limits are clamped, so 0 is sent as 1 and 250 as 100.
    val safeLimit = limit.coerceIn(1, 100)
    val endpoint = buildString {
        append("modules/$safeModuleId/invitations?limit=$safeLimit")
        if (!afterId.isNullOrBlank()) {
            // buildString is inline, so this return leaves getInvitations itself with the failure.
            val safeAfterId = try { BackendApiClient.validateCursor(afterId, "afterId") } catch (e: Exception) { return Result.failure(e) }
            append("&after_id=${URLEncoder.encode(safeAfterId, "UTF-8")}")
        }
    }
    return executeAuthenticatedGet(endpoint, InvitationsListResponse::class.java)
}
