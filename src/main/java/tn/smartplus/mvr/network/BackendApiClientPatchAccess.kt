/*
 * Sends a PATCH carrying the JSON form of the change to one client's access on a module, and
 * parses the reply as a ModuleAccess; a rejected identifier yields a failed Result before any
 * request is built.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import tn.smartplus.mvr.model.ModuleAccess
import tn.smartplus.mvr.model.PatchModuleAccessRequest

suspend fun BackendApiClient.patchAccess(
    moduleId: String,
    clientId: String,
    patch: PatchModuleAccessRequest,
): Result<ModuleAccess> {
    val safeModuleId = try { BackendApiClient.validateModuleId(moduleId) } catch (e: Exception) { return Result.failure(e) }
    // Both ids become URL path segments, so each is validated before being joined into the URL.
    val safeClientId = try { BackendApiClient.validateUuidIdentifier(clientId, "clientId") } catch (e: Exception) { return Result.failure(e) }
    // The body is serialized once here, so the builder lambda does not serialize it again when
    // invoked.
    val jsonBody = gson.toJson(patch)
    // The request is built in a lambda taking the token, so executeAuthenticatedCall supplies the
    // bearer token.
    return executeAuthenticatedCall(
        { token: String ->
            Request.Builder()
                .url(cleanBaseUrl + "modules/$safeModuleId/access/$safeClientId")
                .patch(jsonBody.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        },
        ModuleAccess::class.java
    )
}
