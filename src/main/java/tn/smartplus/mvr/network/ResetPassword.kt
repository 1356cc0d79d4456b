/*
 * Resets a password with a token and returns a Result instead of throwing. The password is first
 * checked with isValidNewPassword, then the trimmed token and the password are posted as JSON. A
 * 200 reply is parsed as ResetPasswordResponse, other codes go through parseError, and any
 * exception becomes a failure.
 */
package tn.smartplus.mvr.network

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.ResetPasswordRequest
import tn.smartplus.mvr.model.ResetPasswordResponse

suspend fun BackendApiClient.resetPassword(token: String, password: String): Result<ResetPasswordResponse> {
    return try {
        // A rejected password returns a 422 failure before any network call is made.
        if (!BackendApiClient.isValidNewPassword(password)) {
            return Result.failure(
                BackendApiException(
                    422,
                    "VALIDATION_ERROR",
                    "Le mot de passe doit comporter entre 12 et 128 caractères"
                )
            )
        }

        // Only the token is trimmed; the password is sent exactly as given.
        val requestBody = gson.toJson(ResetPasswordRequest(token = token.trim(), password = password))

        val httpRequest = Request.Builder()
            .url(cleanBaseUrl + "auth/reset-password")
            .post(requestBody.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()

        val (code, responseBody) = executeCallAndReadBody(httpRequest)

        // Only 200 counts as success, so any other status, including other 2xx codes, is handled
        // as an error.
        if (code == 200) {
            Result.success(gson.fromJson(responseBody, ResetPasswordResponse::class.java))
        } else {
            Result.failure(parseError(code, responseBody))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
