package tn.smartplus.mvr.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import tn.smartplus.mvr.model.ActionConfirmation
import tn.smartplus.mvr.model.ActionPreview
import tn.smartplus.mvr.model.ActivityExport
import tn.smartplus.mvr.model.ActivityInsights
import tn.smartplus.mvr.model.ActivityReport
import tn.smartplus.mvr.model.AssistantAnswer
import tn.smartplus.mvr.model.AuthResponse
import tn.smartplus.mvr.model.AuthTokens
import tn.smartplus.mvr.model.ClientProfile
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.model.CloudHistoryResponse
import tn.smartplus.mvr.model.CloudModule
import tn.smartplus.mvr.model.CloudModuleStatusResponse
import tn.smartplus.mvr.model.CloudOffer
import tn.smartplus.mvr.model.CloudParameters
import tn.smartplus.mvr.model.CloudParametersPatchRequest
import tn.smartplus.mvr.model.EquipmentAutomation
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannel
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.model.ExternalDelivery
import tn.smartplus.mvr.model.ForgotPasswordRequest
import tn.smartplus.mvr.model.ForgotPasswordResponse
import tn.smartplus.mvr.model.LoginRequest
import tn.smartplus.mvr.model.LogoutContext
import tn.smartplus.mvr.model.LogoutResult
import tn.smartplus.mvr.model.ModulesListResponse
import tn.smartplus.mvr.model.RefreshRequest
import tn.smartplus.mvr.model.RegisterResponse
import tn.smartplus.mvr.model.ServiceNotices
import tn.smartplus.mvr.model.ServicePreferences
import tn.smartplus.mvr.model.SnapshotPageResponse
import tn.smartplus.mvr.model.SnapshotResult
import tn.smartplus.mvr.model.SubscriptionResponse
import tn.smartplus.mvr.security.ISecureStorage

/**
 * With no secure storage given, tokens live only in memory and every save counts as successful.
 */
class BackendApiClient @Throws(URISyntaxException::class) constructor(
    baseUrl: String = DEFAULT_BASE_URL,
    private val secureStorage: ISecureStorage? = null,
    customHttpClient: OkHttpClient? = null,
    allowCustomUrlForTesting: Boolean = false
) {

    companion object {
        private const val TAG = "BackendApiClient"
        const val DEFAULT_BASE_URL = "https://cloud.example/api/v1/"
        const val DEFAULT_HEALTH_URL = "https://cloud.example/health"

        internal val JSON_MEDIA_TYPE: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

        const val PAGE_LIMIT_MODULES = 50
        const val MAX_TOTAL_MODULES = 500
        const val GLOBAL_SYNC_TIMEOUT_MS = 30_000L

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

        internal fun logE(tag: String, msg: String) {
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
        ): Pair<Boolean, String?> {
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

        /**
         * Base URL of the Context constructor, read from the smartplus_prefs preferences.
         */
        fun backendBaseUrl(context: Context): String {
            // Load backend URL from SharedPreferences
            val prefs = context.getSharedPreferences("smartplus_prefs", Context.MODE_PRIVATE)
            // Try key "backend_base_url" first, fall back to "vpn_backend_url"
            // With no setting at all the production URL is used as it is.
            val rawUrl = prefs.getString("backend_base_url", null)
                ?: prefs.getString("vpn_backend_url", null)
                ?: return DEFAULT_BASE_URL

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
            val cleanBaseUrl = "$normalized/"

            // Persist the corrected URL
            prefs.edit().putString("backend_base_url", cleanBaseUrl).apply()
            return cleanBaseUrl
        }
    }

    /**
     * Validated once at construction; the constructor declares URISyntaxException.
     */
    val cleanBaseUrl: String = validateBaseUrl(baseUrl, allowCustomUrlForTesting)

    private val httpClient: OkHttpClient = run {
        val builder = customHttpClient?.newBuilder() ?: OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            // retryOnConnectionFailure = false : pas de rejeu silencieux des requêtes.
            .retryOnConnectionFailure(false)
        if (allowCustomUrlForTesting) {
            // Test mode: redirects off, no proxy, and DNS and sockets limited to loopback.
            builder.followRedirects(false)
                .followSslRedirects(false)
                .proxy(Proxy.NO_PROXY)
                .dns(LoopbackOnlyDns())
                .socketFactory(LoopbackOnlySocketFactory())
                .addInterceptor(LoopbackInterceptor())
        } else {
            // Redirects are never followed in either mode.
            builder.followRedirects(false).followSslRedirects(false)
        }
        builder.build()
    }

    internal val activeCalls = Collections.synchronizedSet(mutableSetOf<Call>())
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()

    val currentEpoch: Long get() = sessionEpoch.get()
    val currentRevision: Long get() = tokenRevision.get()

    private val _sessionStateFlow = MutableStateFlow(SessionState.LOGGED_OUT)
    val sessionStateFlow: StateFlow<SessionState> = _sessionStateFlow.asStateFlow()

    @Volatile
    var sessionState: SessionState = SessionState.LOGGED_OUT
        private set

    @Volatile
    var currentTokens: AuthTokens? = null
        private set

    init {
        // Si un refresh était en vol ou une déconnexion inachevée au démarrage,
        // les tokens stockés ne sont pas rechargés.
        // On passe en état RECONNECT_REQUIRED pour forcer un re-login explicite.
        if (secureStorage?.isRefreshInFlight() == true) {
            logW(TAG, "Refresh en vol ou barrière de déconnexion détectée au démarrage : passage en RECONNECT_REQUIRED")
            sessionState = SessionState.RECONNECT_REQUIRED
            _sessionStateFlow.value = SessionState.RECONNECT_REQUIRED
            currentTokens = null
        } else {
            val storedTokens = secureStorage?.getAuthTokens()
            // Validation défensive des tokens persistés
            // avant de restaurer la session.
            if (storedTokens != null &&
                BackendApiClient.isValidOpaqueToken(storedTokens.accessToken) &&
                BackendApiClient.isValidOpaqueToken(storedTokens.refreshToken)) {
                currentTokens = storedTokens
                sessionState = SessionState.AUTHENTICATED
                _sessionStateFlow.value = SessionState.AUTHENTICATED
            }
        }
    }

    fun cancelAllCalls() {
        // Iterating a synchronized set needs a manual lock on the set itself; add and remove from
        // callbacks wait meanwhile.
        synchronized(activeCalls) {
            val iterator = activeCalls.iterator()
            while (iterator.hasNext()) {
                val call = iterator.next()
                try {
                    call.cancel()
                } catch (_: Throwable) { }
                iterator.remove()
            }
        }
    }

    suspend fun executeCallAndReadBody(request: okhttp3.Request): Pair<Int, String> =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            val call = httpClient.newCall(request)
            activeCalls.add(call)

            // Cancelling the coroutine also cancels the HTTP call, so the callback then sees a
            // failure.
            cont.invokeOnCancellation {
                call.cancel()
                activeCalls.remove(call)
            }

            call.enqueue(object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    try {
                        val status = response.code
                        // A missing body is read as an empty string; the status code still decides
                        // the outcome.
                        val bodyText = response.body?.string() ?: ""
                        response.close()
                        activeCalls.remove(call)
                        // A cancelled continuation must not be resumed; the call was already
                        // removed from the set.
                        if (!cont.isCancelled) {
                            cont.resumeWith(Result.success(Pair(status, bodyText)))
                        }
                    } catch (e: Exception) {
                        activeCalls.remove(call)
                        if (!cont.isCancelled) {
                            cont.resumeWith(Result.failure(e))
                        }
                    }
                }
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    activeCalls.remove(call)
                    if (!cont.isCancelled) {
                        cont.resumeWith(Result.failure(e))
                    }
                }
            })
        }

    suspend fun executeCallCancellable(request: okhttp3.Request): okhttp3.Response =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            val call = httpClient.newCall(request)
            activeCalls.add(call)

            cont.invokeOnCancellation {
                call.cancel()
                activeCalls.remove(call)
            }

            call.enqueue(object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    activeCalls.remove(call)
                    // Ownership of the response passes to the caller on success; if the
                    // continuation was already cancelled, the resume handler closes it so the
                    // connection is not leaked.
                    cont.resume(response) { _, _, _ ->
                        response.close()
                    }
                }
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    activeCalls.remove(call)
                    if (!cont.isCancelled) {
                        cont.resumeWith(Result.failure(e))
                    }
                }
            })
        }

    val currentClient: ClientProfile? get() = currentTokens?.client

    fun isAuthenticated(): Boolean {
        // Both checks are needed: the state alone could be AUTHENTICATED while tokens were just
        // cleared.
        return sessionState == SessionState.AUTHENTICATED && currentTokens != null
    }

    /**
     * Définit les tokens de session et les persiste (ou les efface si null).
     */
    fun setTokensManually(tokens: AuthTokens?) {
        // Memory state, flow and storage change under one lock, so a concurrent logout cannot
        // interleave between them.
        synchronized(sessionLock) {
            sessionEpoch.incrementAndGet()
            tokenRevision.incrementAndGet()
            currentTokens = tokens
            // Passing null is treated as a logout and clears storage.
            sessionState = if (tokens != null) SessionState.AUTHENTICATED else SessionState.LOGGED_OUT
            _sessionStateFlow.value = sessionState
            
            if (tokens != null) {
                secureStorage?.saveAuthTokens(tokens)
            } else {
                secureStorage?.clearAuthTokens()
            }
        }
    }

    fun beginLogout(): LogoutContext {
        // Calls are cancelled before taking sessionLock, so their callbacks are not left waiting
        // on the lock.
        cancelAllCalls()
        synchronized(sessionLock) {
            val previousTokens = currentTokens
            // Every session change bumps the epoch and revision, so a value read earlier from
            // currentEpoch or currentRevision no longer matches.
            val epoch = sessionEpoch.incrementAndGet()
            tokenRevision.incrementAndGet()
            
            currentTokens = null
            sessionState = SessionState.LOGGED_OUT
            _sessionStateFlow.value = SessionState.LOGGED_OUT
            
            // With no storage configured, the local clear counts as successful.
            val cleared = secureStorage?.clearAuthTokens() ?: true
            // Fail-closed: if stored tokens could not be erased, the refresh-in-flight flag is set
            // so the next construction skips loading tokens and starts in RECONNECT_REQUIRED.
            if (!cleared) {
                // Stratégie fail-closed : on marque la session comme nécessitant une nouvelle connexion
                secureStorage?.setRefreshInFlight(true)
            } else {
                secureStorage?.setRefreshInFlight(false)
            }
            
            return LogoutContext(previousTokens, cleared, epoch)
        }
    }

    fun invalidateSessionLocally(): Boolean {
        return beginLogout().localCleared
    }

    /**
     * Health check — endpoint non versionné /health, à la racine (pas sous /api/v1/).
     *
     * Pour un mock local : "http://127.0.0.1:8443/api/v1/" → "http://127.0.0.1:8443/health"
     */
    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        val healthUrl = if (cleanBaseUrl == DEFAULT_BASE_URL) {
            DEFAULT_HEALTH_URL
        } else {
            cleanBaseUrl.removeSuffix("api/v1/").removeSuffix("/") + "/health"
        }

        try {
            val request = Request.Builder().url(healthUrl).get().build()
            val (code, _) = executeCallAndReadBody(request)
            // Only a 2xx status counts as healthy; any thrown error returns false.
            code in 200..299
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Inscription utilisateur.
     *
     * @return Result.success(RegisterResponse) en cas de succès
     *         Result.failure en cas d'erreur
     */
    suspend fun register(
        nom: String,
        email: String,
        password: String
    ): Result<RegisterResponse> = withContext(Dispatchers.IO) {
        registerRequest(password, nom, email)
    }

    /**
     * Reads the base URL from the preferences; a loopback URL goes through the test mode.
     */
    constructor(context: Context, secureStorage: ISecureStorage? = null) : this(URI(backendBaseUrl(context)), secureStorage)

    private constructor(uri: URI, secureStorage: ISecureStorage?) :
        this(uri.toString(), secureStorage, null, MvrApiClient.isLoopbackHost(uri.host ?: ""))

    // ── Auth API ─────────────────────────────────────────────────────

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
                .url("${cleanBaseUrl}auth/forgot-password")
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

    suspend fun login(email: String, password: String, installationId: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        // Effacement de l'ancienne session avant la connexion : avec un stockage sécurisé,
        // un échec d'effacement durable refuse la transition de compte.
        val invalidated = invalidateSessionLocally()
        // Without secure storage a failed invalidation is tolerated; with it, the login is refused
        // before any request goes out.
        if (!invalidated && secureStorage != null) {
            return@withContext Result.failure(
                SecurityException("Échec d'effacement durable de l'ancienne session : transition de compte refusée")
            )
        }

        // Read after the local invalidation, so that invalidation cannot trip the epoch check
        // below.
        val epochAtAttempt = sessionEpoch.get()
        try {
            // Email and installation id are trimmed; the password is sent exactly as typed.
            val requestBody = LoginRequest(email.trim(), password, installationId.trim())
            val json = gson.toJson(requestBody)

            val request = Request.Builder()
                .url("${cleanBaseUrl}auth/login")
                .post(json.toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .build()

            val (statusCode, responseBody) = executeCallAndReadBody(request)

            // SÉRIALISATION : on attend que l'état soit fixé
            sessionMutex.withLock {
                synchronized(sessionLock) {
                    // If the epoch moved while the request was in flight, the session was
                    // invalidated meanwhile, so the response is dropped and nothing is stored.
                    if (sessionEpoch.get() != epochAtAttempt) {
                        return@withContext Result.failure(
                            BackendApiException(401, "SESSION_ABORTED", "Session annulée pendant la connexion")
                        )
                    }

                    if (statusCode == 200) {
                        val authResponse = gson.fromJson(responseBody, AuthResponse::class.java)
                        
                        // The whole response is rejected if any check fails: a token type other
                        // than Bearer (case-insensitive), an invalid access or refresh token, or a
                        // missing client. Nothing is stored or published then.
                        if (!authResponse.tokenType.equals("Bearer", ignoreCase = true) || 
                            !isValidOpaqueToken(authResponse.accessToken) || 
                            !isValidOpaqueToken(authResponse.refreshToken) || 
                            authResponse.client == null
                        ) {
                            return@withContext Result.failure(
                                BackendApiException(422, "VALIDATION_ERROR", "Format de jetons ou profil client invalide reçu du serveur")
                            )
                        }
                        
                        val tokens = AuthTokens(
                            authResponse.accessToken,
                            authResponse.refreshToken,
                            authResponse.accessExpireLe,
                            authResponse.refreshExpireLe,
                            authResponse.client
                        )

                        // Sauvegarde sécurisée (tokens + nettoyage de la clé de rafraîchissement en cours)
                        val savedSecurely = secureStorage?.saveTokensAndClearRefreshInFlight(tokens) ?: true

                        // A failed save also clears the in-memory state, so memory never holds
                        // tokens that were not persisted.
                        if (!savedSecurely) {
                            sessionState = SessionState.LOGGED_OUT
                            _sessionStateFlow.value = SessionState.LOGGED_OUT
                            currentTokens = null
                            return@withContext Result.failure(
                                SecurityException("Échec de la persistance sécurisée des jetons : connexion refusée")
                            )
                        }

                        // Bumped only after persistence succeeds, so a refused login leaves the
                        // revision unchanged.
                        tokenRevision.incrementAndGet()
                        // Mise à jour de la session une fois le stockage sécurisé effectué
                        currentTokens = tokens
                        sessionState = SessionState.AUTHENTICATED
                        _sessionStateFlow.value = SessionState.AUTHENTICATED
                        Result.success(authResponse)
                    } else {
                        // Any status other than 200, including other 2xx codes, is treated as an
                        // error.
                        Result.failure(parseError(statusCode, responseBody))
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout(): Result<LogoutResult> = withContext(Dispatchers.IO) {
        // Capture du contexte de déconnexion puis révocation distante de la session
        val context = beginLogout()
        
        val result = revokeRemoteSession(context)
        
        // Always a success; whether the server revoked the session is carried in the LogoutResult.
        Result.success(result)
    }

    suspend fun getProfile(): Result<ClientProfile> {
        return executeAuthenticatedGet("me", ClientProfile::class.java)
    }

    // Flux de récupération/synchronisation de session
    private suspend fun performTokenRefresh(snapshot: SessionSnapshot): Boolean = withContext(Dispatchers.IO) {
        // Only one refresh runs at a time. A caller that waited here finds tokenRevision advanced
        // past its snapshot and reuses that result instead of sending a second request.
        refreshMutex.withLock {
            var extractedRefreshToken = ""
            var refreshClientProfile: ClientProfile? = null
            var shouldPerformRefresh = false

            // Locks are always taken in the order refreshMutex, sessionMutex, sessionLock. Keep
            // that order everywhere to avoid deadlock.
            sessionMutex.withLock {
                synchronized(sessionLock) {
                    // The epoch or account changed since the snapshot, for example after logout or
                    // an account switch, so this caller's refresh is stale.
                    if (sessionEpoch.get() != snapshot.epoch || currentTokens?.client?.id != snapshot.accountId) {
                        shouldPerformRefresh = false
                    } else if (tokenRevision.get() > snapshot.revision) {
                        shouldPerformRefresh = currentTokens != null && sessionState == SessionState.AUTHENTICATED
                    } else if (sessionState == SessionState.AUTHENTICATED && currentTokens != null) {
                        // This local copy gives a non-null value for the rest of the block even if
                        // the property is reassigned.
                        val currentTokens = currentTokens ?: return@synchronized
                        if (!isValidOpaqueToken(currentTokens.refreshToken)) {
                            sessionState = SessionState.RECONNECT_REQUIRED
                            _sessionStateFlow.value = SessionState.RECONNECT_REQUIRED
                            shouldPerformRefresh = false
                        } else {
                            // The marker must be stored before the token is taken. With no secure
                            // storage, it counts as set.
                            val marked = secureStorage?.setRefreshInFlight(true) ?: true
                            if (!marked) {
                                logE("BackendApiClient", "Échec de l'inscription durable du marqueur refresh_in_flight : refresh annulé")
                                shouldPerformRefresh = false
                            } else {
                                extractedRefreshToken = currentTokens.refreshToken
                                refreshClientProfile = currentTokens.client
                                shouldPerformRefresh = true
                            }
                        }
                    } else {
                        shouldPerformRefresh = false
                    }
                }
            }

            // When another caller already refreshed (the revision branch), extractedRefreshToken
            // stays empty, so this goes to the else branch with no network call.
            if (shouldPerformRefresh && extractedRefreshToken.isNotEmpty()) {
                val refreshReq = RefreshRequest(refreshToken = extractedRefreshToken)
                val bodyJson = gson.toJson(refreshReq)
                val request = Request.Builder()
                    .url("${cleanBaseUrl}auth/refresh")
                    .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                    .header("Accept", "application/json")
                    .build()

                // The network call runs outside sessionMutex and sessionLock, so other session
                // access is not blocked while it is in flight. Only refreshMutex is held.
                try {
                    val (statusCode, body) = executeCallAndReadBody(request)
                    
                    sessionMutex.withLock {
                        synchronized(sessionLock) {
                            // The session may have changed during the call. In that case the
                            // answer is dropped and state is left as it is.
                            if (sessionEpoch.get() != snapshot.epoch || currentTokens?.client?.id != snapshot.accountId) {
                                return@synchronized false
                            }
                            
                            if (statusCode == 200) {
                                val authRes = gson.fromJson(body, AuthResponse::class.java)
                                // The token type must be "Bearer", in any case, and both new
                                // tokens must pass isValidOpaqueToken. Otherwise the session is
                                // cleared.
                                if (!authRes.tokenType.equals("Bearer", ignoreCase = true) || !isValidOpaqueToken(authRes.accessToken) || !isValidOpaqueToken(authRes.refreshToken)) {
                                    sessionState = SessionState.RECONNECT_REQUIRED
                                    _sessionStateFlow.value = SessionState.RECONNECT_REQUIRED
                                    secureStorage?.clearAuthTokens()
                                    currentTokens = null
                                    return@synchronized false
                                }
                                val newTokens = AuthTokens(
                                    accessToken = authRes.accessToken,
                                    refreshToken = authRes.refreshToken,
                                    accessExpireLe = authRes.accessExpireLe,
                                    refreshExpireLe = authRes.refreshExpireLe,
                                    client = refreshClientProfile
                                )
                                // The tokens are saved and the marker is cleared in one storage
                                // call. If that fails, the tokens held in memory are dropped too.
                                val committed = secureStorage?.saveTokensAndClearRefreshInFlight(newTokens) ?: true
                                if (!committed) {
                                    sessionState = SessionState.RECONNECT_REQUIRED
                                    _sessionStateFlow.value = SessionState.RECONNECT_REQUIRED
                                    currentTokens = null
                                    return@synchronized false
                                }
                                // The revision rises before the new tokens are published, under
                                // the same lock, so waiters see both together.
                                tokenRevision.incrementAndGet()
                                currentTokens = newTokens
                                sessionState = SessionState.AUTHENTICATED
                                _sessionStateFlow.value = SessionState.AUTHENTICATED
                                true
                            } else {
                                // Any non-200 answer invalidates the session and clears the stored tokens
                                sessionState = SessionState.RECONNECT_REQUIRED
                                _sessionStateFlow.value = SessionState.RECONNECT_REQUIRED
                                currentTokens = null
                                secureStorage?.clearAuthTokens()
                                false
                            }
                        }
                    }
                } catch (e: Exception) {
                    sessionMutex.withLock {
                        synchronized(sessionLock) {
                            // Only invalidate if the session still belongs to the same epoch and account
                            if (sessionEpoch.get() == snapshot.epoch && currentTokens?.client?.id == snapshot.accountId) {
                                sessionState = SessionState.RECONNECT_REQUIRED
                                _sessionStateFlow.value = SessionState.RECONNECT_REQUIRED
                                currentTokens = null
                                secureStorage?.clearAuthTokens()
                                // The refresh_in_flight marker is set again after clearing the tokens
                                secureStorage?.setRefreshInFlight(true)
                            }
                        }
                    }
                    false
                }
            } else {
                // Aligné AUTHENTICATED + jeton frais présent + rotation d'époque/tours validée par le thread précédent.
                sessionMutex.withLock {
                    synchronized(sessionLock) {
                        // True only if a refresh finished after the snapshot for the same epoch
                        // and account and the session is still AUTHENTICATED.
                        currentTokens != null &&
                            sessionState == SessionState.AUTHENTICATED &&
                            sessionEpoch.get() == snapshot.epoch &&
                            tokenRevision.get() > snapshot.revision &&
                            currentTokens?.client?.id == snapshot.accountId
                    }
                }
            }
        }
    }

    /**
     * Synchronises access to [currentTokens], [sessionState] and session
     * transitions.
     *
     * Never held while a request is executed.
     */
    private val sessionLock = Any()

    /**
     * Session mutex around every version check of a request.
     *
     * Contract:
     * - Version checks in [executeAuthenticatedCall] (epoch + accountId)
     *   always read [sessionEpoch] and [currentTokens] WITHIN [sessionLock]
     *   while this mutex is held.
     *
     * Non-reentrant lock: [executeAuthenticatedCall] acquires the mutex
     * for the version check only, and releases it before the I/O. No nesting.
     */
    private val sessionMutex: Mutex = Mutex()

    /**
     * Cross-request session epoch.
     * [executeAuthenticatedCall] captures the epoch at request start and
     * re-checks it after I/O: two snapshots disagree → request discarded +
     * [BackendApiException] (SESSION_EXPIRED, HTTP 401). The epoch prevents a
     * request launched before a session transition from being processed as
     * valid after it (including same-account re-authentication).
     */
    private val sessionEpoch: AtomicLong = AtomicLong(1L)

    /**
     * Token revision, captured in each request's [SessionSnapshot].
     */
    private val tokenRevision: AtomicLong = AtomicLong(0L)

    internal val gson = Gson()

    /**
     * Executes an authenticated request with refresh `restart-once` and full
     * `SessionState` failure surfacing.
     *
     * Behaviour:
     *   - [SessionState.RECONNECT_REQUIRED] → 401 without any HTTP request.
     *   - No stored tokens → 401 without any HTTP request.
     *   - 401 on first response → one refresh, one replay.
     *   - 401 on second response → parseError, no looping.
     *   - Any other HTTP error code → parseError.
     *   - Session closed or changed during the call → SESSION_EXPIRED.
     *   - Any other exception → Result.failure.
     *
     * [createRequest] is a factory invoked with the current access token
     * so a new token applies to the replay.
     */
    internal suspend fun <T> executeAuthenticatedCall(
        createRequest: (accessToken: String) -> Request,
        responseClass: Class<T>?
    ): Result<T> = withContext(Dispatchers.IO) {
        // --- Phase 1: version snapshot under lock ---
        val snapshot = sessionMutex.withLock {
            synchronized(sessionLock) {
                // Checked before the tokens, so RECONNECT_REQUIRED wins even when tokens are still
                // stored.
                if (sessionState == SessionState.RECONNECT_REQUIRED) {
                    return@withContext Result.failure(
                        BackendApiException(401, "RECONNECT_REQUIRED", "Reconnexion requise")
                    )
                }
                // A null client id is kept as the accountId. The later checks compare null with
                // null, so for such tokens only the epoch detects a change.
                val tokens = currentTokens
                    ?: return@withContext Result.failure(
                        BackendApiException(401, "UNAUTHORIZED", "Session non connectée")
                    )
                // Epoch, revision and tokens are read in one synchronized block, so they describe
                // the same session state.
                SessionSnapshot(
                    epoch      = sessionEpoch.get(),
                    revision   = tokenRevision.get(),
                    accountId  = tokens.client?.id,
                    accessToken  = tokens.accessToken,
                    refreshToken = tokens.refreshToken,
                    client       = tokens.client
                )
            }
        }

        // --- Phase 2: first request (outside lock) ---
        val firstRequest = createRequest(snapshot.accessToken)
        try {
            val (firstCode, firstBody) = executeCallAndReadBody(firstRequest)

            // --- Phase 3: re-check epoch before reading error body state ---
            val epochOk = sessionMutex.withLock {
                // Runs before the status code is looked at, so even a 2xx from an older session is
                // discarded. If the epoch read 5 at start and reads 6 now, the result is dropped,
                // even for the same account.
                synchronized(sessionLock) { sessionEpoch.get() == snapshot.epoch && currentTokens?.client?.id == snapshot.accountId }
            }
            if (!epochOk) {
                return@withContext Result.failure(
                    BackendApiException(401, "SESSION_EXPIRED", "Session fermée ou modifiée")
                )
            }

            // --- Phase 4: if not 401 → handle response ---
            if (firstCode != 401) {
                // A 401 falls through to the refresh below, and every other non-2xx code goes to
                // parseError.
                return@withContext if (firstCode !in 200..299) {
                    Result.failure(parseError(firstCode, firstBody))
                } else {
                    if (responseClass == null || responseClass == Unit::class.java) {
                        // The body is ignored when no response type, or Unit, is requested.
                        Result.success(Unit as T)
                    } else {
                        // Gson returns null for an empty body, which becomes a 500 PARSE_ERROR.
                        val body = gson.fromJson(firstBody, responseClass)
                            ?: return@withContext Result.failure(
                                BackendApiException(500, "PARSE_ERROR", "Réponse serveur vide ou invalide")
                            )
                        Result.success(body)
                    }
                }
            }

            // --- Phase 5: refresh retry ---
            val refreshed = performTokenRefresh(snapshot)

            // Re-check epoch again after refresh, then read the new access token under the same lock
            val secondAccessToken = sessionMutex.withLock {
            synchronized(sessionLock) {
                // The session-change check comes before the refresh outcome, so a changed session
                // yields SESSION_EXPIRED even when the refresh failed.
                if (sessionEpoch.get() != snapshot.epoch || currentTokens?.client?.id != snapshot.accountId) {
                    return@withContext Result.failure(
                        BackendApiException(401, "SESSION_EXPIRED", "Session fermée ou modifiée")
                    )
                }
                if (!refreshed || currentTokens == null || sessionState != SessionState.AUTHENTICATED) {
                    return@withContext Result.failure(
                        BackendApiException(401, "UNAUTHORIZED", "Session expirée, reconnexion requise")
                    )
                }
                // Non-null here, because the null check above runs inside the same synchronized
                // block. The replay uses the refreshed token, not the one in the snapshot.
                currentTokens!!.accessToken
            }
            }

            // The factory is called a second time so the new access token goes into the replay.
            val secondRequest = createRequest(secondAccessToken)
            val (secondCode, secondBody) = executeCallAndReadBody(secondRequest)

            // --- Phase 6: re-check epoch after second request ---
            val epochAfterSecond = sessionMutex.withLock {
            synchronized(sessionLock) { sessionEpoch.get() == snapshot.epoch && currentTokens?.client?.id == snapshot.accountId }
            }
            if (!epochAfterSecond) {
                return@withContext Result.failure(
                    BackendApiException(401, "SESSION_EXPIRED", "Session fermée ou modifiée")
                )
            }

            // --- Phase 7: handle retry response ---
            if (secondCode in 200..299) {
                if (responseClass == null || responseClass == Unit::class.java) {
                    Result.success(Unit as T)
                } else {
                    val body = gson.fromJson(secondBody, responseClass)
                        ?: return@withContext Result.failure(
                            BackendApiException(500, "PARSE_ERROR", "Réponse serveur vide ou invalide")
                        )
                    Result.success(body)
                }
            } else {
                // A second 401 also ends here, so there is at most one refresh per call.
                Result.failure(parseError(secondCode, secondBody))
            }
        } catch (e: Exception) {
            // A failure raised after the session changed is reported as SESSION_EXPIRED instead of
            // the raw exception, so callers see the same outcome as the normal paths.
            sessionMutex.withLock {
                val sessionValid = synchronized(sessionLock) {
                    sessionEpoch.get() == snapshot.epoch && currentTokens?.client?.id == snapshot.accountId
                }
                if (!sessionValid) {
                    return@withContext Result.failure(
                        BackendApiException(401, "SESSION_EXPIRED", "Session fermée ou modifiée")
                    )
                }
            }
            Result.failure(e)
        }
    }

    internal suspend fun <T> executeAuthenticatedGet(path: String, responseClass: Class<T>): Result<T> {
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

    /**
     * Sends a command for a module to the backend.
     */
    suspend fun sendCommand(
        moduleId: String,
        action: String,
        arguments: Map<String, Any>,
        ttlSeconds: Int,
        commandId: String
    ): Result<CloudCommandResponse> = withContext(Dispatchers.IO) {
        // commandId is sent as the request id and ttlSeconds as its timeout, so a caller retrying
        // with the same commandId sends the same request id. The call runs on Dispatchers.IO,
        // keeping the request off the caller's thread.
        sendCommandRequest(
            commandId = commandId,
            action = action,
            arguments = arguments,
            ttlSeconds = ttlSeconds,
            moduleId = moduleId
        )
    }

    /** Consulta el estado de un comando previamente enviado. */
    suspend fun getCommandStatus(commandUuid: String): Result<CloudCommandResponse> =
        executeAuthenticatedGet(
            path = "commands/$commandUuid",
            responseClass = CloudCommandResponse::class.java
        )

    /** Reads one page of a module's history from the backend. */
    suspend fun getHistory(moduleId: String, limit: Int = 50, beforeId: String? = null): Result<CloudHistoryResponse> =
        withContext(Dispatchers.IO) {
            // limit and beforeId are forwarded unchanged on Dispatchers.IO.
            getHistoryRequest(moduleId, limit, beforeId)
        }

    /** Reads one page of snapshots. */
    suspend fun getSnapshotPage(
        limit: Int = PAGE_LIMIT_MODULES,
        pageToken: String? = null
    ): Result<SnapshotPageResponse> = withContext(Dispatchers.IO) {
        // limit and pageToken are forwarded unchanged on Dispatchers.IO.
        getSnapshotPageRequest(limit, pageToken)
    }

    /**
     * Reads the whole snapshot page by page, retrying when the snapshot changes or expires,
     * and fails if the session changes before the result is published.
     */
    suspend fun fetchFullSnapshot(maxRetries: Int): Result<SnapshotResult> = withContext(Dispatchers.IO) {
        var attempt = 0

        val initialEpoch = sessionEpoch.get()
        // A null client id is recorded too; a client appearing later also counts as a session
        // change.
        val initialClientId = currentTokens?.client?.id
        // The timeout covers all attempts together and is never reset on retry, so backoff delays
        // count against the 30 s.
        val startTime = System.currentTimeMillis()

        while (attempt <= maxRetries) {
            if (sessionEpoch.get() != initialEpoch || currentTokens?.client?.id != initialClientId) {
                return@withContext Result.failure(BackendApiException(401, "SESSION_EXPIRED", "Session modifiée pendant le snapshot"))
            }

            // State is rebuilt on every attempt, so a retry restarts at page 1 with no cursor.
            val accumulatedModules = mutableListOf<CloudModule>()
            var firstPageData: SnapshotPageResponse? = null
            var rootSnapshotId: String? = null
            var rootLimit: Int? = null
            var pageToken: String? = null
            var isComplete = false
            var cancelAndRetry = false
            var lastPageData: SnapshotPageResponse? = null
            var expectedPage = 1
            val seenCursors = mutableSetOf<String>()

            // At most PAGE_LIMIT_MODULES (50) pages are read per attempt.
            while (!isComplete && expectedPage <= PAGE_LIMIT_MODULES) {
                if (System.currentTimeMillis() - startTime > GLOBAL_SYNC_TIMEOUT_MS) {
                    return@withContext Result.failure(
                        IllegalStateException("Durée totale du snapshot supérieure à la limite autorisée (${GLOBAL_SYNC_TIMEOUT_MS / 1000}s)")
                    )
                }

                if (sessionEpoch.get() != initialEpoch || currentTokens?.client?.id != initialClientId) {
                    return@withContext Result.failure(BackendApiException(401, "SESSION_EXPIRED", "Session modifiée pendant le snapshot"))
                }

                val pageResult = getSnapshotPage(PAGE_LIMIT_MODULES, pageToken)

                if (pageResult.isFailure) {
                    val err = pageResult.exceptionOrNull()
                    // Only these two codes are retried; any other page error ends the fetch.
                    if (err is BackendApiException && (err.errorCode == "SNAPSHOT_CHANGED" || err.errorCode == "SNAPSHOT_EXPIRED")) {
                        cancelAndRetry = true
                        break
                    }
                    return@withContext Result.failure(err ?: IOException("Erreur snapshot inconnue"))
                }

                val pageData = pageResult.getOrThrow()

                if (pageData.snapshotId.isBlank()) {
                    return@withContext Result.failure(IllegalStateException("snapshot_id vide ou manquant"))
                }

                if (pageData.limite <= 0) {
                    return@withContext Result.failure(IllegalStateException("Limite de page invalide (${pageData.limite})"))
                }

                if (rootSnapshotId != null) {
                    // A snapshot switch mid-paging is retried from page 1 rather than failed.
                    if (pageData.snapshotId != rootSnapshotId) {
                        cancelAndRetry = true
                        break
                    }
                    // rootLimit is always set together with rootSnapshotId, so every later page
                    // must repeat the first page's limite.
                    if (rootLimit == null || pageData.limite != rootLimit) {
                        return@withContext Result.failure(IllegalStateException("Limite incohérente entre les pages"))
                    }
                } else {
                    rootSnapshotId = pageData.snapshotId
                    rootLimit = pageData.limite
                    firstPageData = pageData
                }

                if (pageData.page != expectedPage) {
                    return@withContext Result.failure(IllegalStateException("Numéro de page non séquentiel (attendu: $expectedPage, reçu: ${pageData.page})"))
                }

                val currentNextToken = pageData.nextPageToken
                if (!pageData.complete) {
                    // A blank cursor counts as missing, since it could not fetch the next page.
                    if (currentNextToken.isNullOrBlank()) {
                        return@withContext Result.failure(IllegalStateException("Curseur de page obligatoire sur une page incomplète"))
                    }
                } else {
                    // A complete page must have a null token; even a blank string is rejected.
                    if (currentNextToken != null) {
                        return@withContext Result.failure(IllegalStateException("Curseur de page interdit sur une page complète"))
                    }
                }

                if (currentNextToken != null) {
                    // A repeated cursor would make paging loop forever, so it fails at once.
                    if (currentNextToken in seenCursors) {
                        return@withContext Result.failure(IllegalStateException("Curseur de page répété détecté"))
                    }
                    seenCursors.add(currentNextToken)
                }

                val pageIds = pageData.modules.map { it.id }
                if (pageIds.toSet().size != pageIds.size) {
                    return@withContext Result.failure(IllegalStateException("Doublon d'ID détecté au sein d'une même page"))
                }

                for (m in pageData.modules) {
                    if (accumulatedModules.any { it.id == m.id }) {
                        return@withContext Result.failure(IllegalStateException("Doublon d'ID détecté lors de l'accumulation"))
                    }
                    accumulatedModules.add(m)
                }

                // Checked after each page, so going over 500 fails even when the snapshot would
                // complete.
                if (accumulatedModules.size > MAX_TOTAL_MODULES) {
                    return@withContext Result.failure(IllegalStateException("Dépassement du volume maximal de modules ($MAX_TOTAL_MODULES)"))
                }

                isComplete = pageData.complete
                pageToken = currentNextToken
                if (isComplete) {
                    lastPageData = pageData
                }
                expectedPage++
            }

            if (cancelAndRetry) {
                accumulatedModules.clear()
                // Linear backoff: 100 ms after the first retry, 200 ms after the second, and so
                // on.
                delay((attempt + 1) * 100L)
                attempt++
                continue
            }

            if (isComplete) {
                // lastPageData is set whenever isComplete becomes true, so this cannot be null
                // here.
                val finalPage = lastPageData!!
                val finalModuleIds = finalPage.moduleIds
                    ?: return@withContext Result.failure(IllegalStateException("Manifeste final module_ids obligatoire sur snapshot complet"))

                if (finalModuleIds.toSet().size != finalModuleIds.size) {
                    return@withContext Result.failure(IllegalStateException("Doublons détectés dans le manifeste module_ids"))
                }

                // Both lists are duplicate-free by now, so sorted equality means exactly the same
                // ID set, whatever the page order.
                val manifestIds = finalModuleIds.sorted()
                val accumIds = accumulatedModules.map { it.id }.sorted()

                if (accumIds != manifestIds) {
                    return@withContext Result.failure(IllegalStateException("Incohérence exacte entre module_ids final et les modules accumulés"))
                }

                // Session is checked again inside sessionMutex after all validation, so a change
                // during the last page still fails instead of publishing.
                sessionMutex.withLock {
                    if (sessionEpoch.get() != initialEpoch || currentTokens?.client?.id != initialClientId) {
                        return@withContext Result.failure(BackendApiException(401, "SESSION_EXPIRED", "Session modifiée avant publication du snapshot"))
                    }
                    
                    return@withContext Result.success(
                        SnapshotResult(
                            snapshotId = rootSnapshotId ?: "",
                            modules = accumulatedModules,
                            profile = firstPageData?.profil,
                            sites = firstPageData?.sites ?: emptyList()
                        )
                    )
                }
            }
            // Reached when 50 pages pass without a complete page; that counts as a used attempt,
            // not an error.
            attempt++
        }

        Result.failure(BackendApiException(409, "SNAPSHOT_CONFLICT", "Impossible de finaliser le snapshot après réessais"))
    }

    private data class OffersWrapper(
        val offres: List<CloudOffer> = emptyList()
    )

    suspend fun getOffers(): Result<List<CloudOffer>> {
        return withContext(Dispatchers.IO) {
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
        fetchActivityExport(moduleId)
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

    /**
     * Helpers réseau Smart+ propres à l'app MVR.
     *
     * Les identifiants de route sont validés ici avant chaque appel authentifié, et chaque réponse
     * doit concerner le module demandé.
     */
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

    /**
     * Analyse les réponses d'erreur structurées (Enveloppe JSON stricte).
     */
    internal fun parseError(statusCode: Int, body: String): BackendApiException {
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
            return BackendApiException(statusCode, code, message, details as Map<String, Any>?)
        } catch (e: Exception) {
            return BackendApiException(statusCode, "HTTP_$statusCode", body.take(200))
        }
    }
}
