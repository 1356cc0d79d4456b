/*
 * Deletes a temporary access grant by its own id alone, without a module id, via an authenticated
 * DELETE to temporary-access/{id} that yields Unit on success.
 */
package tn.smartplus.mvr.network

import okhttp3.Request

internal suspend fun BackendApiClient.deleteTemporaryAccess(temporaryAccessId: String): Result<Unit> {
    // A rejected id returns a failed Result before any network call.
    val safeTemporaryAccessId = try {
        BackendApiClient.validateUuidIdentifier(temporaryAccessId, "temporaryAccessId")
    } catch (e: Exception) {
        return Result.failure(e)
    }

    return executeAuthenticatedCall(
        { token ->
            Request.Builder()
                .url("${cleanBaseUrl}temporary-access/$safeTemporaryAccessId")
                .delete()
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
        },
        Unit::class.java
    )
}
