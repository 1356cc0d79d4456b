/*
 * Removes an invitation with an authenticated DELETE to
 * modules/{moduleId}/invitations/{invitationId}, returning Unit on success.
 */
package tn.smartplus.mvr.network

import okhttp3.Request

internal suspend fun BackendApiClient.deleteInvitation(moduleId: String, invitationId: String): Result<Unit> {
    val safeModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }

    // Both ids must pass before any request is built; the first failure is returned and the second
    // check is skipped.
    val safeInvitationId = try {
        BackendApiClient.validateUuidIdentifier(invitationId, "invitationId")
    } catch (e: Exception) {
        return Result.failure(e)
    }

    // No Content-Type header is set because this DELETE sends no body.
    return executeAuthenticatedCall(
        { token ->
            Request.Builder()
                .url("${cleanBaseUrl}modules/$safeModuleId/invitations/$safeInvitationId")
                .delete()
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
        },
        Unit::class.java
    )
}
