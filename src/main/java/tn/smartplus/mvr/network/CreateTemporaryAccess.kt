/*
 * Grants temporary access to a module: the request object is serialized to JSON and posted to
 * modules/{id}/temporary-access, with the bearer token added through executeAuthenticatedCall and
 * the reply decoded as CreateTemporaryAccessResponse.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.CreateTemporaryAccessRequest
import tn.smartplus.mvr.model.CreateTemporaryAccessResponse

internal suspend fun BackendApiClient.createTemporaryAccess(
    moduleId: String,
    request: CreateTemporaryAccessRequest
): Result<CreateTemporaryAccessResponse> {
    // Validation errors come back as Result.failure instead of being thrown, keeping the
    // function's Result contract.
    val safeModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }

    val body = gson.toJson(request)
    return executeAuthenticatedCall(
        { token ->
            Request.Builder()
                .url("${cleanBaseUrl}modules/$safeModuleId/temporary-access")
                .post(body.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        },
        CreateTemporaryAccessResponse::class.java
    )
}
