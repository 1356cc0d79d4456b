package tn.smartplus.mvr.network

import java.util.concurrent.CancellationException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import tn.smartplus.mvr.model.RegisterRequest
import tn.smartplus.mvr.model.RegisterResponse

/**
 * Calls POST auth/register with nom, email and password.
 * Only HTTP 202 is treated as success.
 */
suspend fun BackendApiClient.registerRequest(
    password: String,
    nom: String,
    email: String,
): Result<RegisterResponse> {
    return try {
        // Rejected before any network call, as a 422 VALIDATION_ERROR in the same shape as a
        // server-side validation failure.
        if (!BackendApiClient.isValidNewPassword(password)) {
            return Result.failure(
                BackendApiException(
                    statusCode = 422,
                    errorCode = "VALIDATION_ERROR",
                    errorMessage = "Le mot de passe doit comporter entre 12 et 128 caractères",
                ),
            )
        }
        // Name and email are trimmed and the email is lowercased. The password is sent exactly as
        // given, because trimming would change it.
        val jsonString = gson.toJson(
            RegisterRequest(
                nom = nom.trim(),
                email = email.trim().lowercase(),
                password = password,
            ),
        )
        // No Authorization header, unlike the authenticated calls.
        val request = Request.Builder()
            .url("${cleanBaseUrl}auth/register")
            .post(jsonString.toRequestBody(BackendApiClient.JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()

        val (code, body) = executeCallAndReadBody(request)
        // Any other status, including 200 or 201, goes through parseError.
        if (code == 202) {
            Result.success(gson.fromJson(body, RegisterResponse::class.java))
        } else {
            Result.failure(parseError(code, body))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other exceptions from the call or from JSON parsing become a failure here, so this function
        // throws only the caller's cancellation.
        Result.failure(e)
    }
}
