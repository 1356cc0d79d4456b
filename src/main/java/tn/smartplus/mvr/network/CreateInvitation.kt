/*
 * Creates an invitation for a module by posting the caller's CreateInvitationRequest as JSON to
 * modules/{id}/invitations, authenticated through executeAuthenticatedCall and decoded into
 * CreateInvitationResponse.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.CreateInvitationRequest
import tn.smartplus.mvr.model.CreateInvitationResponse

internal suspend fun BackendApiClient.createInvitation(
    moduleId: String,
    request: CreateInvitationRequest
): Result<CreateInvitationResponse> {
    // Any exception from validateModuleId becomes a failed Result, so bad input never reaches the
    // network; the returned value, not the raw argument, goes into the URL path.
    val safeModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }

    val body = gson.toJson(request)
    return executeAuthenticatedCall(
        { token ->
            Request.Builder()
                .url("${cleanBaseUrl}modules/$safeModuleId/invitations")
                .post(body.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        },
        CreateInvitationResponse::class.java
    )
}
