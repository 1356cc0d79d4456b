package tn.smartplus.mvr.network

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.AssistantAnswer
import tn.smartplus.mvr.model.EquipmentAutomation
import tn.smartplus.mvr.model.ExternalChannel
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.model.ExternalDelivery
import tn.smartplus.mvr.model.InvitationsListResponse

// This file shows part 11 of 13 of the BackendApiClient class. This part holds the
// calls that manage automations, external channels, the assistant and invitations.
// Members used here but declared in other parts:
//   private suspend fun <T> executeAuthenticatedCall(createRequest: (String) -> Request, responseClass: Class<T>): Result<T>
//   private suspend fun <T> executeAuthenticatedGet(path: String, responseClass: Class<T>): Result<T>
//   private suspend fun <T> advancedPost(moduleId: String, suffix: String, fields: Map<String, Any>, type: Class<T>): Result<T>
//   companion object Companion (validateModuleId, validateUuidIdentifier, JSON_MEDIA_TYPE)
class BackendApiClient(
    private val baseUrl: String,
    private val gson: Gson
) {
    private val cleanBaseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    suspend fun cancelAutomation(moduleId: String, automation: EquipmentAutomation): Result<EquipmentAutomation> {
        // An invalid id is returned as a failure before it can reach the request path.
        val identifier = try {
            validateUuidIdentifier(automation.id, "automationId")
        } catch (exception: Exception) {
            return Result.failure(exception)
        }
        return advancedPost(
            moduleId,
            "automations/$identifier/cancel",
            mapOf("expected_version" to automation.version),
            EquipmentAutomation::class.java
        )
    }

    suspend fun getExternalChannels(moduleId: String): Result<ExternalChannels> {
        val safeModuleId = try {
            validateModuleId(moduleId)
        } catch (exception: Exception) {
            return Result.failure(exception)
        }
        // A response carrying a different module id is turned into a failure by require inside
        // mapCatching, so callers never receive another module's channels.
        return executeAuthenticatedGet("modules/$safeModuleId/services/channels", ExternalChannels::class.java)
            .mapCatching { response ->
                require(response.moduleId == safeModuleId)
                response
            }
    }

    suspend fun saveExternalChannel(
        moduleId: String,
        channel: ExternalChannel,
        enabled: Boolean,
        configuration: Map<String, String>?
    ): Result<ExternalChannel> {
        // Only these three channel names are accepted, and the check runs before the name is
        // placed in the request path; anything else fails without a request.
        if (channel.canal !in listOf("email", "telegram", "webhook")) return Result.failure(IllegalArgumentException("Canal invalide"))
        val fields = mutableMapOf<String, Any>("active" to enabled, "expected_version" to channel.version)
        // A null configuration leaves the key out of the body instead of sending it as null.
        configuration?.let { fields["configuration"] = it }
        return advancedPost(moduleId, "services/channels/${channel.canal}", fields, ExternalChannel::class.java)
    }

    suspend fun testExternalChannel(moduleId: String, channel: String): Result<ExternalDelivery> {
        if (channel !in listOf("email", "telegram", "webhook")) return Result.failure(IllegalArgumentException("Canal invalide"))
        return advancedPost(moduleId, "services/channels/$channel/test", mapOf("confirmer_envoi" to true), ExternalDelivery::class.java)
    }

    suspend fun askAssistant(moduleId: String, question: String): Result<AssistantAnswer> {
        val safeModuleId = try {
            validateModuleId(moduleId)
        } catch (exception: Exception) {
            return Result.failure(exception)
        }
        // Blank questions and questions longer than 1000 UTF-16 characters fail before any request
        // is made.
        if (question.isBlank() || question.length > 1_000) return Result.failure(IllegalArgumentException("Question de 1 à 1000 caractères attendue"))
        // The body is serialized once, and the request lambda only adds the token.
        val jsonBody = gson.toJson(mapOf("question" to question))
        return executeAuthenticatedCall(
            createRequest = { token ->
                Request.Builder().url("${cleanBaseUrl}modules/$safeModuleId/assistant").post(jsonBody.toRequestBody(JSON_MEDIA_TYPE)).header("Authorization", "Bearer $token").header("Accept", "application/json").build()
            },
            responseClass = AssistantAnswer::class.java
        ).mapCatching { response ->
            require(response.moduleId == safeModuleId) { "Réponse pour un autre module" }
            response
        }
    }

    suspend fun getInvitations(
        moduleId: String,
        limit: Int = 50,
        afterId: String? = null
    ): Result<InvitationsListResponse> = withContext(Dispatchers.IO) {
        // Exceptions from module validation or URL parsing become Result.failure instead of
        // escaping the coroutine.
        try {
            val cleanModuleId = validateModuleId(moduleId)
            // addQueryParameter percent-encodes the values, and apres_id is left out when afterId
            // is null.
            val url = "${cleanBaseUrl}modules/$cleanModuleId/invitations".toHttpUrl().newBuilder().apply {
                addQueryParameter("limit", limit.toString())
                afterId?.let { addQueryParameter("apres_id", it) }
            }.build().toString()

            executeAuthenticatedCall(createRequest = { token ->
                Request.Builder().url(url).get().header("Authorization", "Bearer $token").header("Accept", "application/json").build()
            }, responseClass = InvitationsListResponse::class.java)
        } catch (exception: Exception) { Result.failure(exception) }
    }
}
