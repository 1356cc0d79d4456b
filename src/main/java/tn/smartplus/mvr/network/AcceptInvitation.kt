/*
 * Accepts an invitation: the token is trimmed and format-checked locally, then posted as JSON to
 * invitations/accept through executeAuthenticatedCall, which supplies the bearer token to the
 * builder lambda and maps the reply to ModuleAccess.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.AcceptInvitationRequest
import tn.smartplus.mvr.model.ModuleAccess

internal suspend fun BackendApiClient.acceptInvitation(token: String): Result<ModuleAccess> {
    // Trimming before the check lets a pasted token with stray spaces or a trailing newline still
    // pass validation.
    val normalizedToken = token.trim()
    if (!BackendApiClient.isValidOpaqueToken(normalizedToken)) {
        return Result.failure(
            BackendApiException(422, "INVALID_INVITATION", "Format du jeton d'invitation invalide (43 caractères base64url requis)")
        )
    }

    // Serialized once here so the builder lambda only reuses the finished string.
    val body = gson.toJson(AcceptInvitationRequest(normalizedToken))
    return executeAuthenticatedCall(
        { accessToken ->
            Request.Builder()
                .url("${cleanBaseUrl}invitations/accept")
                .post(body.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        },
        ModuleAccess::class.java
    )
}
