package tn.smartplus.mvr.network

import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.ActionConfirmation
import tn.smartplus.mvr.model.ActionPreview
import tn.smartplus.mvr.model.ActivityInsights
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ServiceNotices

/**
 * Helpers réseau Smart+ propres à l'app MVR.
 *
 * Les identifiants de route sont validés ici avant chaque appel authentifié, et chaque réponse
 * doit concerner le module demandé.
 */
class BackendApiClient internal constructor(
    cleanBaseUrl: String,
    private val okHttpClient: OkHttpClient,
    private val tokenManager: TokenManager,
    private val tokenRefreshMutex: Mutex,
    private val gson: Gson
) {
    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }

    private val cleanBaseUrl = cleanBaseUrl.removeSuffix("/") + "/"

    suspend fun getServiceNotices(moduleId: String, before: String? = null): Result<ServiceNotices> {
        // A rejected identifier becomes a failed Result and no request is sent, so these methods
        // report bad input as failures rather than throwing.
        val validModuleId = try {
            validateModuleId(moduleId)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // Le curseur de pagination est un identifiant numérique positif
        if (before != null && !Regex("[1-9][0-9]{0,17}").matches(before)) {
            return Result.failure(IllegalArgumentException("Curseur invalide"))
        }
        // The cursor holds digits only, so it is appended without URL encoding. A null cursor
        // yields no query string.
        val query = before?.let { "?before_id=$it" }.orEmpty()
        // mapCatching turns a failed require into a failed Result, so a response naming another
        // module is discarded.
        return executeAuthenticatedGet("modules/$validModuleId/services/notifications$query", ServiceNotices::class.java)
            .mapCatching { notices ->
                require(notices.moduleId == validModuleId)
                notices
            }
    }

    suspend fun getActivityInsights(moduleId: String): Result<ActivityInsights> {
        val validModuleId = try {
            validateModuleId(moduleId)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return executeAuthenticatedGet("modules/$validModuleId/insights", ActivityInsights::class.java)
            .mapCatching { insights ->
                require(insights.moduleId == validModuleId)
                insights
            }
    }

    private suspend fun <T> advancedPost(
        moduleId: String,
        suffix: String,
        fields: Map<String, Any>,
        type: Class<T>
    ): Result<T> {
        val validModuleId = try {
            validateModuleId(moduleId)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        val body = gson.toJson(fields)
        // The builder receives the token, so a request can be rebuilt with another token while
        // reusing the body serialized once above.
        return executeAuthenticatedCall({ token ->
            Request.Builder()
                .url("${cleanBaseUrl}modules/$validModuleId/$suffix")
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .build()
        }, type)
    }

    suspend fun previewAction(moduleId: String, demande: String): Result<ActionPreview> {
        if (demande.isBlank() || demande.length > 1_000) {
            return Result.failure(IllegalArgumentException("Demande invalide"))
        }
        // The module identifier is validated inside advancedPost. The preview must name the
        // moduleId passed in, carry a 36-character identifier of lowercase hex and hyphens, and
        // have a non-blank summary.
        return advancedPost(
            moduleId = moduleId,
            suffix = "assistant/actions/preview",
            fields = mapOf("demande" to demande),
            type = ActionPreview::class.java
        ).mapCatching { preview ->
            require(
                preview.moduleId == moduleId &&
                    preview.propositionId.matches(Regex("[0-9a-f-]{36}")) &&
                    preview.resume.isNotBlank()
            )
            preview
        }
    }

    suspend fun confirmAction(moduleId: String, propositionId: String): Result<ActionConfirmation> {
        val validPropositionId = try {
            validateUuidIdentifier(propositionId, "propositionId")
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // "confirmer" is always sent as true, and the proposition identifier is checked before any
        // request.
        return advancedPost(
            moduleId = moduleId,
            suffix = "assistant/actions/confirm",
            fields = mapOf(
                "proposition_id" to validPropositionId,
                "confirmer" to true
            ),
            type = ActionConfirmation::class.java
        ).mapCatching { confirmation ->
            require(confirmation.moduleId == moduleId)
            confirmation
        }
    }

    suspend fun getAutomations(moduleId: String): Result<EquipmentAutomations> {
        val validModuleId = try {
            validateModuleId(moduleId)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return executeAuthenticatedGet("modules/$validModuleId/automations", EquipmentAutomations::class.java)
            .mapCatching { automations ->
                require(automations.moduleId == validModuleId)
                automations
            }
    }

}
