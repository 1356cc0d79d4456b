/*
 * Sends a command to a module. The command id, action, arguments and TTL are serialized once,
 * executeAuthenticatedCall builds the request from a lambda given the access token, and the reply
 * is decoded as CloudCommandResponse.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.CloudCommandRequest
import tn.smartplus.mvr.model.CloudCommandResponse

suspend fun BackendApiClient.sendCommandRequest(
    commandId: String,
    action: String,
    arguments: Map<String, Any>,
    ttlSeconds: Int,
    moduleId: String
): Result<CloudCommandResponse> {
    val body = CloudCommandRequest(commandId, action, arguments, ttlSeconds)
    // The JSON is built outside the lambda, so every request the lambda builds carries the same
    // body.
    val requestJson = gson.toJson(body)

    return executeAuthenticatedCall(
        { accessToken ->
            Request.Builder()
                .url(cleanBaseUrl + "modules/$moduleId/commands")
                .post(requestJson.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        },
        CloudCommandResponse::class.java
    )
}
