package tn.smartplus.mvr.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.CreateInvitationRequest
import tn.smartplus.mvr.model.CreateInvitationResponse
import tn.smartplus.mvr.model.ModuleAccess
import tn.smartplus.mvr.model.ModuleAccessListResponse
import tn.smartplus.mvr.model.PatchModuleAccessRequest
import tn.smartplus.mvr.model.TemporaryAccessListResponse

// Suspend calls that manage invitations, module accesses and temporary accesses,
// each run on the IO dispatcher.
class BackendApiClient(private val context: Context) {

    // ═══════════════════════════════════════════════════════════════════════════
    // INVITATIONS
    // ═══════════════════════════════════════════════════════════════════════════

    suspend fun createInvitation(
        moduleId: String,
        request: CreateInvitationRequest
    ): Result<CreateInvitationResponse> = withContext(Dispatchers.IO) { try {
        // Anything thrown while building, sending or parsing (I/O or JSON errors) is caught below
        // and returned as Result.failure, so callers never see an exception.
        val body = gson.toJson(request).toRequestBody(JSON_MEDIA)
        val res = client(context).newCall(
            Request.Builder()
                .url("$BASE_URL/v1/modules/$moduleId/invitations")
                .post(body)
                .build()
        ).execute()
        // A non-2xx status becomes a failure that carries only the code; the response body is not
        // read on this path.
        if (!res.isSuccessful) return@withContext Result.failure(Exception("HTTP ${res.code}"))
        Result.success(gson.fromJson(res.body?.string(), CreateInvitationResponse::class.java))
    } catch (e: Exception) { Result.failure(e) } }

    /**
     * Returns Unit on success because no response body is expected.
     */
    suspend fun deleteInvitation(moduleId: String, invitationId: String): Result<Unit> =
        withContext(Dispatchers.IO) { try {
            val res = client(context).newCall(
                Request.Builder()
                    .url("$BASE_URL/v1/modules/$moduleId/invitations/$invitationId")
                    .delete()
                    .build()
            ).execute()
            // Any 2xx status counts as success, 204 included, and the body is never read, so an
            // empty DELETE response is fine.
            if (res.code == 204 || res.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("HTTP ${res.code}"))
        } catch (e: Exception) { Result.failure(e) } }

    // ── Acceptation invitation ──────────────────
    suspend fun acceptInvitation(token: String): Result<ModuleAccess> =
        withContext(Dispatchers.IO) { try {
            // The body is a one-field JSON object, {"acceptToken": token}; the path has no module
            // id.
            val body = gson.toJson(mapOf("acceptToken" to token)).toRequestBody(JSON_MEDIA)
            val res  = client(context).newCall(
                Request.Builder().url("$BASE_URL/v1/accept-invitation")
                    .post(body).build()
            ).execute()
            if (!res.isSuccessful) return@withContext Result.failure(Exception("HTTP ${res.code}"))
            Result.success(gson.fromJson(res.body?.string(), ModuleAccess::class.java))
        } catch (e: Exception) { Result.failure(e) } }

    // ═══════════════════════════════════════════════════════════════════════════
    // ACCESSES
    // ═══════════════════════════════════════════════════════════════════════════

    suspend fun getAccesses(
        moduleId: String, limit: Int = 50, afterClientId: String? = null
    ): Result<ModuleAccessListResponse> = withContext(Dispatchers.IO) { try {
        // The cursor is added only when given, so the first page omits it. With limit 50 and
        // afterClientId "c1" this gives ".../accesses?limit=50&after_client_id=c1".
        val url = "$BASE_URL/v1/modules/$moduleId/accesses?limit=$limit" +
            (afterClientId?.let { "&after_client_id=$it" } ?: "")
        val res = client(context).newCall(Request.Builder().url(url).get().build()).execute()
        if (!res.isSuccessful) return@withContext Result.failure(Exception("HTTP ${res.code}"))
        Result.success(gson.fromJson(res.body?.string(), ModuleAccessListResponse::class.java))
    } catch (e: Exception) { Result.failure(e) } }

    suspend fun getAccess(moduleId: String, clientId: String): Result<ModuleAccess> =
        withContext(Dispatchers.IO) { try {
            val res = client(context).newCall(
                Request.Builder().url("$BASE_URL/v1/modules/$moduleId/accesses/$clientId")
                    .get().build()
            ).execute()
            if (!res.isSuccessful) return@withContext Result.failure(Exception("HTTP ${res.code}"))
            Result.success(gson.fromJson(res.body?.string(), ModuleAccess::class.java))
        } catch (e: Exception) { Result.failure(e) } }

    suspend fun patchAccess(
        moduleId: String, clientId: String, patch: PatchModuleAccessRequest
    ): Result<ModuleAccess> = withContext(Dispatchers.IO) { try {
        // PATCH sends only what gson serialises from the patch object, and the updated access is
        // parsed from the response.
        val body = gson.toJson(patch).toRequestBody(JSON_MEDIA)
        val res  = client(context).newCall(
            Request.Builder().url("$BASE_URL/v1/modules/$moduleId/accesses/$clientId")
                .patch(body).build()
        ).execute()
        if (!res.isSuccessful) return@withContext Result.failure(Exception("HTTP ${res.code}"))
        Result.success(gson.fromJson(res.body?.string(), ModuleAccess::class.java))
    } catch (e: Exception) { Result.failure(e) } }

    suspend fun deleteAccess(moduleId: String, clientId: String): Result<Unit> =
        withContext(Dispatchers.IO) { try {
            val res = client(context).newCall(
                Request.Builder().url("$BASE_URL/v1/modules/$moduleId/accesses/$clientId")
                    .delete().build()
            ).execute()
            if (res.code == 204 || res.isSuccessful) Result.success(Unit)
            else Result.failure(Exception("HTTP ${res.code}"))
        } catch (e: Exception) { Result.failure(e) } }

    // ═══════════════════════════════════════════════════════════════════════════
    // TEMPORARY ACCESS
    // ═══════════════════════════════════════════════════════════════════════════

    suspend fun getTemporaryAccesses(
        moduleId: String, limit: Int = 50, afterId: String? = null
    ): Result<TemporaryAccessListResponse> = withContext(Dispatchers.IO) { try {
        // This list pages by after_id, not after_client_id as the access list does. Pass the
        // cursor from the previous page, or null for the first page.
        val url = "$BASE_URL/v1/modules/$moduleId/temporary-accesses?limit=$limit" +
            (afterId?.let { "&after_id=$it" } ?: "")
        val res = client(context).newCall(Request.Builder().url(url).get().build()).execute()
        if (!res.isSuccessful) return@withContext Result.failure(Exception("HTTP ${res.code}"))
        Result.success(gson.fromJson(res.body?.string(), TemporaryAccessListResponse::class.java))
    } catch (e: Exception) { Result.failure(e) } }
}
