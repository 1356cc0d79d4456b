package tn.smartplus.mvr.network

import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.ForgotPasswordRequest
import tn.smartplus.mvr.model.ForgotPasswordResponse
import tn.smartplus.mvr.model.ResetPasswordResponse
import tn.smartplus.mvr.model.VerifyEmailResponse

class BackendApiClient {

    companion object {
        /**
         * The declared UTF-8 charset matches the encoding that toRequestBody uses for a String.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * One Gson instance is shared across calls running on IO threads; Gson is thread-safe.
     */
    private val gson = Gson()

    // ── Auth API ─────────────────────────────────────────────────────

    /**
     * Verify an e-mail address using a verification token.
     *
     * Runs on the IO dispatcher and wraps the outcome in [Result].
     */
    suspend fun verifyEmail(
        token: String
    ): Result<VerifyEmailResponse> = withContext(Dispatchers.IO) {
        try {
            val bodyJson = gson.toJson(mapOf("token" to token))
            val request = Request.Builder()
                .url("${getCleanBaseUrl()}auth/verify-email")
                .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .build()

            val (statusCode, body) = executeCallAndReadBody(request)
            if (statusCode in 200..299) {
                Result.success(gson.fromJson(body, VerifyEmailResponse::class.java))
            } else {
                Result.failure(parseError(statusCode, body))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Request a password-reset e-mail for the given address.
     *
     * POST auth/forgot-password
     *
     * The address is trimmed and lower-cased before sending. Only HTTP 202
     * counts as success; any other status is turned into an error through
     * [parseError].
     */
    suspend fun forgotPassword(
        email: String
    ): Result<ForgotPasswordResponse> = withContext(Dispatchers.IO) {
        try {
            val bodyJson = gson.toJson(ForgotPasswordRequest(email.trim().lowercase(Locale.ROOT)))
            val request = Request.Builder()
                .url("${getCleanBaseUrl()}auth/forgot-password")
                .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .build()

            val (statusCode, body) = executeCallAndReadBody(request)
            // A 200 or 204 here still goes to parseError, unlike the other two calls, which accept
            // any 2xx.
            when (statusCode) {
                202 -> Result.success(gson.fromJson(body, ForgotPasswordResponse::class.java))
                else -> Result.failure(parseError(statusCode, body))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Complete a password reset using a reset token and the new password.
     *
     * Runs on the IO dispatcher and wraps the outcome in [Result].
     */
    suspend fun resetPassword(
        token: String,
        password: String
    ): Result<ResetPasswordResponse> = withContext(Dispatchers.IO) {
        try {
            val bodyJson = gson.toJson(mapOf("token" to token, "password" to password))
            val request = Request.Builder()
                .url("${getCleanBaseUrl()}auth/reset-password")
                .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .build()

            val (statusCode, body) = executeCallAndReadBody(request)
            if (statusCode in 200..299) {
                Result.success(gson.fromJson(body, ResetPasswordResponse::class.java))
            } else {
                Result.failure(parseError(statusCode, body))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
