/*
 * Logs out remotely by posting an empty JSON object to auth/logout with the access token as the
 * bearer. It returns both the remote outcome and whether the local tokens were cleared. The remote
 * call is skipped when there is no token or the token is blank, and any exception leaves
 * remoteSuccess false.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.LogoutContext
import tn.smartplus.mvr.model.LogoutResult

suspend fun BackendApiClient.revokeRemoteSession(context: LogoutContext): LogoutResult {
    var remoteSuccess = false

    val tokensToRevoke = context.tokensToRevoke
    if (tokensToRevoke != null && tokensToRevoke.accessToken.isNotBlank()) {
        try {
            val httpRequest = Request.Builder()
                .url(cleanBaseUrl + "auth/logout")
                .post("{}".toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer ${tokensToRevoke.accessToken}")
                .header("Accept", "application/json")
                .build()

            val statusCode = executeCallAndReadBody(httpRequest).first
            // Any 2xx status counts as success, so a 204 with no body qualifies.
            remoteSuccess = statusCode == 204 || statusCode in 200..299
        } catch (e: Exception) {
            remoteSuccess = false
        }
    }

    // The local clearing result comes from the caller; a failure here is only logged and is still
    // reported.
    if (!context.localCleared) {
        BackendApiClient.logE(
            "BackendApiClient",
            "Échec d'effacement durable des jetons dans SecureStorage lors du logout"
        )
    }

    return LogoutResult(
        remoteSuccess,
        context.localCleared
    )
}
