package tn.smartplus.mvr.network

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.ActivityExport
import tn.smartplus.mvr.model.ActivityReport
import tn.smartplus.mvr.model.CloudOffer
import tn.smartplus.mvr.model.ServicePreferences
import tn.smartplus.mvr.model.SubscriptionResponse

class BackendApiClient private constructor(
    private val context: Context,
    private val baseUrl: String,
    private val authManager: BackendAuthManager,
    private val gson: Gson,
    private val appTokenHeader: String,
    private val requestTimestampHeader: String,
    private val requestNonceHeader: String,
    private val requestSignatureHeader: String,
    private val deviceAppVersion: String,
) {

    companion object Companion {
        fun validateModuleId(moduleId: String): String {
            val cleanModuleId = moduleId.trim()
            // Accepts 4 to 64 hex digits only; anything else, including an empty or blank id,
            // throws IllegalArgumentException.
            if (!cleanModuleId.matches(Regex("[0-9A-Fa-f]{4,64}"))) {
                throw IllegalArgumentException("Identifiant de module invalide")
            }
            // Uppercased so the id placed in the URL is the exact form the response checks compare
            // against, e.g. " ab12 " becomes "AB12".
            return cleanModuleId.uppercase()
        }

    }

    suspend fun getOffers(): Result<List<CloudOffer>> {
        return withContext(Dispatchers.IO) {
            data class OffersWrapper(
                val offres: List<CloudOffer> = emptyList()
            )
            
            val result = executeAuthenticatedGet("offers", OffersWrapper::class.java)
            // Unwraps the offers list; a failed call is passed through unchanged.
            result.fold(
                onSuccess = { Result.success(it.offres) },
                onFailure = { Result.failure(it) }
            )
        }
    }
    
    /**
     * Récupère l'abonnement actuel de l'utilisateur.
     */
    suspend fun getSubscription(): Result<SubscriptionResponse> {
        return executeAuthenticatedGet("subscription", SubscriptionResponse::class.java)
    }

    /**
     * Interroge le rapport structuré d'un module et rejette toute incohérence d'identifiant.
     */
    suspend fun getActivityReport(moduleId: String): Result<ActivityReport> {
        // An invalid id becomes a failed Result instead of an exception, and no request is sent.
        val cleanModuleId = try {
            validateModuleId(moduleId)
        } catch (error: Exception) {
            return Result.failure(error)
        }
        return executeAuthenticatedGet("modules/$cleanModuleId/report", ActivityReport::class.java)
            .mapCatching { report ->
                require(report.moduleId == cleanModuleId) { "Réponse pour un autre module" }
                report
            }
    }

    /** Récupère les exports quotidiens et mensuels générés par le backend. */
    suspend fun getActivityExport(moduleId: String): Result<ActivityExport> = withContext(Dispatchers.IO) {
        cloudClientGateway.fetchActivityExport(moduleId, this@BackendApiClient)
    }

    /** Récupère les préférences serveur d'un module. */
    suspend fun getServicePreferences(moduleId: String): Result<ServicePreferences> {
        val cleanModuleId = try {
            validateModuleId(moduleId)
        } catch (error: Exception) {
            return Result.failure(error)
        }
        return executeAuthenticatedGet("modules/$cleanModuleId/services/preferences", ServicePreferences::class.java)
            .mapCatching { response ->
                require(response.moduleId == cleanModuleId)
                response
            }
    }

    /** Enregistre les préférences serveur du module sélectionné. */
    suspend fun saveServicePreferences(
        moduleId: String,
        value: ServicePreferences
    ): Result<ServicePreferences> {
        val cleanModuleId = try {
            validateModuleId(moduleId)
        } catch (error: Exception) {
            return Result.failure(error)
        }
        // The version carried by the given preferences is sent as expected_version alongside the
        // new values.
        val json = gson.toJson(
            mapOf(
                "frequence" to value.frequence,
                "heure" to value.heure,
                "alertes" to value.alertes,
                "expected_version" to value.version
            )
        )
        return executeAuthenticatedCall(
            { token: String ->
                Request.Builder()
                    .url("${cleanBaseUrl}modules/$cleanModuleId/services/preferences")
                    .post(json.toRequestBody(JSON_MEDIA_TYPE))
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .build()
            },
            ServicePreferences::class.java
        )
            .mapCatching { response ->
                require(response.moduleId == cleanModuleId)
                response
            }
    }

}
