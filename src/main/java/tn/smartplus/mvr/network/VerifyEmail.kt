/*
 * Verifies an email by posting the trimmed token as JSON to auth/verify-email and returns a
 * Result. A blank token fails with 422 before any request. A 200 reply is parsed as
 * VerifyEmailResponse, other codes go through parseError, and thrown exceptions become failures.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.VerifyEmailRequest
import tn.smartplus.mvr.model.VerifyEmailResponse

suspend fun BackendApiClient.verifyEmail(token: String): Result<VerifyEmailResponse> {
    return try {
        // isBlank also rejects whitespace-only tokens, which trimming would otherwise send as
        // empty.
        if (token.isBlank()) {
            return Result.failure(BackendApiException(422, "INVALID_TOKEN", "Jeton de vérification requis"))
        }

        val requestBody = gson.toJson(VerifyEmailRequest(token = token.trim()))

        val httpRequest = Request.Builder()
            .url(cleanBaseUrl + "auth/verify-email")
            .post(requestBody.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()

        val (code, responseBody) = executeCallAndReadBody(httpRequest)

        if (code == 200) {
            Result.success(gson.fromJson(responseBody, VerifyEmailResponse::class.java))
        } else {
            Result.failure(parseError(code, responseBody))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
