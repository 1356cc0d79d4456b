/*
 * Revokes a client's access to a module with an authenticated DELETE to
 * modules/{moduleId}/access/{clientId}; success carries no payload, so the response type is Unit.
 */
package tn.smartplus.mvr.network

import okhttp3.Request

internal suspend fun BackendApiClient.deleteAccess(moduleId: String, clientId: String): Result<Unit> {
    val safeModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }

    // The module id is checked first, so when both ids are bad the returned failure concerns the
    // module id.
    val safeClientId = try {
        BackendApiClient.validateUuidIdentifier(clientId, "clientId")
    } catch (e: Exception) {
        return Result.failure(e)
    }

    return executeAuthenticatedCall(
        { token ->
            Request.Builder()
                .url("${cleanBaseUrl}modules/$safeModuleId/access/$safeClientId")
                .delete()
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
        },
        Unit::class.java
    )
}
