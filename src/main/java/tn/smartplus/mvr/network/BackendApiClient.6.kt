package tn.smartplus.mvr.network

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.BuildConfig
import tn.smartplus.mvr.model.CloudModule
import tn.smartplus.mvr.model.CloudModuleStatusResponse
import tn.smartplus.mvr.model.CloudParameters
import tn.smartplus.mvr.model.CloudParametersPatchRequest
import tn.smartplus.mvr.model.ModulesListResponse

class BackendApiClient(private val context: Context) {

    companion object {
        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    private val gson = Gson()

    val cleanBaseUrl: String

    init {
        // Load backend URL from SharedPreferences
        val prefs = context.getSharedPreferences("smartplus_prefs", Context.MODE_PRIVATE)
        // Try key "backend_base_url" first, fall back to "vpn_backend_url"
        val rawUrl = prefs.getString("backend_base_url", null)
            ?: prefs.getString("vpn_backend_url", BuildConfig.VPN_BACKEND_URL)
            ?: BuildConfig.VPN_BACKEND_URL

        // Normalize URL: backend uses /api/mobile prefix; callers pass endpoints like
        // "modules/id/parameters". The resulting URL must always contain "/api/mobile/".
        var normalized = rawUrl.trimEnd('/')

        // Known WAN host → rewrite to port 8888 with /api/mobile path
        if (normalized.contains("203.0.113.21")) {
            normalized = "http://203.0.113.21:8888/api/mobile"
        }

        // Append /api/mobile if not already present
        if (!normalized.contains("api/mobile")) {
            normalized = "$normalized/api/mobile"
        }

        // Ensure trailing slash so endpoint paths can be appended
        cleanBaseUrl = "$normalized/"

        // Persist the corrected URL
        prefs.edit().putString("backend_base_url", cleanBaseUrl).apply()
    }

    private suspend fun <T> executeAuthenticatedGet(path: String, responseClass: Class<T>): Result<T> {
        val createRequest = { token: String ->
            Request.Builder()
                .url(cleanBaseUrl + path.trimStart('/'))
                .get()
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
        }
        return executeAuthenticatedCall(createRequest, responseClass)
    }

    suspend fun getModules(): Result<List<CloudModule>> = withContext(Dispatchers.IO) {
        executeAuthenticatedGet("modules", ModulesListResponse::class.java).map { it.modules }
    }

    suspend fun getModule(moduleId: String): Result<CloudModule> {
        return executeAuthenticatedGet("modules/$moduleId", CloudModule::class.java)
    }

    suspend fun getModuleStatus(moduleId: String): Result<CloudModuleStatusResponse> {
        return executeAuthenticatedGet("modules/$moduleId/status", CloudModuleStatusResponse::class.java)
    }

    suspend fun getParameters(moduleId: String): Result<CloudParameters> {
        return executeAuthenticatedGet("modules/$moduleId/parameters", CloudParameters::class.java)
    }

    suspend fun patchParameters(moduleId: String, patch: CloudParametersPatchRequest): Result<CloudParameters> = withContext(Dispatchers.IO) {
        val json = gson.toJson(patch)
        val createRequest = { token: String ->
            Request.Builder()
                .url(cleanBaseUrl + "modules/$moduleId/parameters")
                .patch(json.toRequestBody(JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
        }

        executeAuthenticatedCall(createRequest, CloudParameters::class.java)
    }

}
