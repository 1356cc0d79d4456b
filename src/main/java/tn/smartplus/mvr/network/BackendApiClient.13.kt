package tn.smartplus.mvr.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.CreateTemporaryAccessRequest
import tn.smartplus.mvr.model.CreateTemporaryAccessResponse

class BackendApiClient @Throws(URISyntaxException::class) constructor(
    baseUrl: String = "https://cloud.example/api/v1/",
    getToken: () -> String? = { null },
    httpClient: OkHttpClient? = null,
    allowCustomUrlForTesting: Boolean = false
) {
    // Validation runs at construction, so a rejected URL prevents the client from being created.
    private val baseUrl: String = validateBaseUrl(baseUrl, allowCustomUrlForTesting)
    private val getToken: () -> String? = getToken
    private val httpClient: OkHttpClient = httpClient ?: OkHttpClient()
    private val gson = Gson()

    /**
     * Crée un nouvel accès temporaire pour un module donné.
     */
    suspend fun createTemporaryAccess(
        moduleId: String,
        request: CreateTemporaryAccessRequest
    ): Result<CreateTemporaryAccessResponse> = withContext(Dispatchers.IO) {
        // A malformed id is returned as a failure before any request is built.
        val safeModuleId = try {
            validateModuleId(moduleId)
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
        val url = (baseUrl + "modules/" + safeModuleId + "/temporary-access").toHttpUrl()
        val body = gson.toJson(request).toRequestBody("application/json; charset=utf-8".toMediaType())
        val builder = Request.Builder().url(url).post(body)
        // The token is fetched on every call, so a refreshed value is picked up. With a null token
        // the request goes out without Authorization.
        getToken()?.let { builder.header("Authorization", "Bearer $it") }
        // execute() blocks, which is why the call runs on Dispatchers.IO. use closes the response
        // on every path.
        httpClient.newCall(builder.build()).execute().use { response ->
            val raw = response.body?.string() ?: ""
            if (response.isSuccessful) {
                try {
                    Result.success(gson.fromJson(raw, CreateTemporaryAccessResponse::class.java))
                } catch (e: Exception) {
                    logE("BackendApiClient", "Response parsing error")
                    Result.failure(BackendApiException(response.code, "HTTP_${response.code}", "Erreur de désérialisation des données serveur", emptyMap()))
                }
            } else {
                Result.failure(parseError(response.code, raw))
            }
        }
    }

    /**
     * Révoque un accès temporaire.
     */
    suspend fun deleteTemporaryAccess(
        temporaryAccessId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val safeId = try {
            validateUuidIdentifier(temporaryAccessId, "temporaryAccessId")
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
        val url = (baseUrl + "temporary-accesses/" + safeId).toHttpUrl()
        val builder = Request.Builder().url(url).delete()
        getToken()?.let { builder.header("Authorization", "Bearer $it") }
        httpClient.newCall(builder.build()).execute().use { response ->
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                val raw = response.body?.string() ?: ""
                Result.failure(parseError(response.code, raw))
            }
        }
    }

    /**
     * Analyse les réponses d'erreur structurées (Enveloppe JSON stricte).
     */
    private fun parseError(statusCode: Int, body: String): BackendApiException {
        try {
            val json = gson.fromJson(body, JsonObject::class.java)
            // An empty body makes Gson return null, and non-JSON throws into the catch below.
            // Either way the code falls back to "HTTP_<status>" and the first 200 characters of
            // the body, e.g. "HTTP_502" for an HTML error page.
            if (json == null || !json.has("error")) {
                return BackendApiException(statusCode, "HTTP_$statusCode", body.take(200))
            }

            val errorElement = json.get("error")
            val code: String
            val message: String
            val details: Map<*, *>?

            if (errorElement.isJsonObject) {
                val errorObj = errorElement.asJsonObject
                code = errorObj.get("code")?.asString ?: "HTTP_$statusCode"
                message = errorObj.get("message")?.asString ?: ""
                details = if (errorObj.has("details") && errorObj.get("details").isJsonObject) {
                    // With Map::class.java, Gson turns JSON numbers into Double, so a detail like
                    // 3 comes back as 3.0.
                    gson.fromJson(errorObj.get("details"), Map::class.java)
                } else {
                    null
                }
            } else if (errorElement.isJsonPrimitive) {
                code = errorElement.asString
                message = json.get("message")?.asString ?: ""
                details = if (json.has("details") && json.get("details").isJsonObject) {
                    gson.fromJson(json.get("details"), Map::class.java)
                } else {
                    null
                }
            } else {
                return BackendApiException(statusCode, "HTTP_$statusCode", body.take(200))
            }
            return BackendApiException(statusCode, code, message, details)
        } catch (e: Exception) {
            return BackendApiException(statusCode, "HTTP_$statusCode", body.take(200))
        }
    }

    companion object {
        /**
         * The version digit must be 1–5 and the variant nibble 8, 9, a or b, so the all-zero UUID
         * is rejected. Matching ignores case.
         */
        private val UUID_REGEX = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE
        )

        private fun logW(tag: String, msg: String) {
            // Log.w and Log.e throw in plain JVM unit tests. Catching Throwable and falling back
            // to stderr keeps these helpers usable off-device.
            try { Log.w(tag, msg) } catch (e: Throwable) { System.err.println("[$tag] $msg") }
        }

        private fun logE(tag: String, msg: String) {
            try { Log.e(tag, msg) } catch (e: Throwable) { System.err.println("[$tag] $msg") }
        }

        /**
         * Vérifie qu'un jeton temporaire est conforme à l'encodage Base64 URL-safe de 43 caractères.
         */
        fun isValidOpaqueToken(token: String?): Boolean {
            // 43 base64url characters without padding hold 32 bytes (43 × 6 = 258 bits ≥ 256). "="
            // is not accepted.
            if (token == null || token.length != 43) return false
            return token.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
        }

        /**
         * Valide un identifiant de chemin (cursor ou temporaryAccessId) dans une whitelist stricte.
         * Autorise les UUID et les formats alphanumériques simples (a-zA-Z0-9_-).
         * Rejette les éléments contenant des barres obliques (/, \), des niveaux de répertoires (..),
         * des séquences d'encodage (%) ou d'autres caractères réservés d'URL.
         */
        fun isValidPathIdentifier(id: String?): Boolean {
            if (id.isNullOrBlank()) return false
            return id.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
        }

        /**
         * Valide strictement un identifiant de module : non vide et purement numérique ([0-9]+).
         */
        fun isValidModuleId(id: String?): Boolean {
            if (id.isNullOrBlank()) return false
            // Only ASCII digits pass, so signs and other Unicode digits are rejected. Leading
            // zeros and any length are accepted.
            return id.all { it in '0'..'9' }
        }

        /**
         * Valide un identifiant UUID strict (RFC 4122).
         */
        fun isValidUuid(id: String?): Boolean {
            if (id.isNullOrBlank()) return false
            // Surrounding whitespace is tolerated here. validateUuidIdentifier returns the trimmed
            // form.
            return UUID_REGEX.matches(id.trim())
        }

        /**
         * Valide un curseur de pagination (admet soit un UUID, soit une chaîne Base64URL simple).
         * Bloque les URLs relatives, les barres obliques et les séquences de traversée de chemin.
         */
        fun isValidCursor(cursor: String?): Boolean {
            if (cursor.isNullOrBlank()) return false
            val trimmed = cursor.trim()
            // Acceptons soit un UUID strict, soit un jeton alphanumérique Base64URL simple (a-zA-Z0-9_-).
            return isValidUuid(trimmed) || trimmed.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }
        }

        /**
         * Nettoie et valide le moduleId. Lèvera une exception stricte si non numérique.
         */
        fun validateModuleId(id: String?): String {
            val trimmed = id?.trim() ?: ""
            if (!isValidModuleId(trimmed)) {
                throw IllegalArgumentException("Identifiant moduleId invalide : doit être numérique ($id)")
            }
            return trimmed
        }

        /**
         * Nettoie et valide un identifiant UUID strict.
         */
        fun validateUuidIdentifier(id: String?, name: String): String {
            val trimmed = id?.trim() ?: ""
            if (!isValidUuid(trimmed)) {
                throw IllegalArgumentException("Identifiant $name invalide : format UUID requis ($id)")
            }
            return trimmed
        }

        /**
         * Nettoie et valide le curseur de pagination.
         */
        fun validateCursor(cursor: String?, name: String): String {
            val trimmed = cursor?.trim() ?: ""
            if (!isValidCursor(trimmed)) {
                throw IllegalArgumentException("Curseur $name invalide : format non autorisé ($cursor)")
            }
            return trimmed
        }

        /**
         * Nettoie et valide la chaîne ISO-8601 de date de début différée.
         */
        fun validateDebutDiffere(
            debutStr: String,
            nowMs: Long = System.currentTimeMillis()
        ): Pair<Boolean, String> {
            return tn.smartplus.mvr.model.validateDebutDiffere(debutStr, nowMs)
        }

        /**
         * Valide un identifiant d'accès temporaire (peut être un UUID ou d'autres formats de token alphanumériques).
         * Rejette les URLs relatives, les séquences de traversée de chemin (../), les barres obliques (/ et \),
         * ainsi que les caractères d'encodage d'URL (%, ?, &, #).
         */
        fun validateIdentifier(id: String?, name: String): String {
            val trimmed = id?.trim() ?: ""
            if (!isValidPathIdentifier(trimmed)) {
                throw IllegalArgumentException("Identifiant $name invalide : format non autorisé ($id)")
            }
            return trimmed
        }

        fun countCodePoints(s: String): Int {
            if (s.isEmpty()) return 0
            // A surrogate pair counts as one, e.g. "🔒" has length 2 but one code point.
            return s.codePointCount(0, s.length)
        }

        /**
         * Valide un nouveau mot de passe : strictement compris entre 12 et 128 points de code Unicode inclus.
         */
        fun isValidNewPassword(password: String): Boolean {
            val len = countCodePoints(password)
            return len in 12..128
        }

        /**
         * Valide un mot de passe de connexion : non vide et d'une longueur maximale de 128 points de code inclus.
         */
        fun isValidLoginPassword(password: String): Boolean {
            // Whitespace-only passwords pass, since only emptiness is checked.
            return password.isNotEmpty() && countCodePoints(password) <= 128
        }

        /**
         * Valide et normalise l'URL de base de l'API.
         * En mode production (allowCustomUrlForTesting = false), impose strictement https,
         * l'hôte "cloud.example", le port 443 et le chemin "/api/v1/". En mode test, impose un hôte loopback.
         * Dans tous les cas, bloque userInfo, query et fragment.
         */
        @Throws(URISyntaxException::class)
        fun validateBaseUrl(url: String, allowCustomUrlForTesting: Boolean = false): String {
            val trimmed = url.trim()
            val uri = URI(trimmed)

            if (uri.userInfo != null || uri.query != null || uri.fragment != null) {
                throw IllegalArgumentException("L'URL API ne doit comporter ni userinfo, query ni fragment")
            }

            if (!allowCustomUrlForTesting) {
                // A missing scheme or host compares as not equal, so URLs without them are
                // rejected here.
                if (!uri.scheme.equals("https", ignoreCase = true)) {
                    throw IllegalArgumentException("L'URL cloud de production doit strictement utiliser HTTPS")
                }
                if (!uri.host.equals("cloud.example", ignoreCase = true)) {
                    throw IllegalArgumentException("L'hôte cloud de production doit être strictement cloud.example")
                }
                val port = uri.port
                // URI reports -1 when no port is written, so both the implicit port and an
                // explicit ":443" pass.
                if (port != -1 && port != 443) {
                    throw IllegalArgumentException("Le port cloud de production doit être 443 (port constaté: $port)")
                }
                val path = uri.path ?: ""
                // Both forms are accepted; the trailing slash is added on return.
                if (path != "/api/v1" && path != "/api/v1/") {
                    throw IllegalArgumentException("Le chemin API doit être strictement /api/v1/")
                }
            } else {
                val host = uri.host ?: ""
                // In test mode only the host is constrained; scheme, port and path are not
                // checked.
                if (!tn.smartplus.mvr.network.MvrApiClient.isLoopbackHost(host)) {
                    throw IllegalArgumentException("Client de test : destination hors loopback interdite ($host)")
                }
            }

            return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
        }
    }
}
