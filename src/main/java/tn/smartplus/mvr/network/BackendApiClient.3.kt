package tn.smartplus.mvr.network

import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.AuthResponse
import tn.smartplus.mvr.model.AuthTokens
import tn.smartplus.mvr.model.ClientProfile
import tn.smartplus.mvr.model.LoginRequest
import tn.smartplus.mvr.model.LogoutContext
import tn.smartplus.mvr.model.LogoutResult
import tn.smartplus.mvr.security.ISecureStorage

/**
 * With no secure storage given, tokens live only in memory and every save counts as successful.
 */
class BackendApiClient(
    private val secureStorage: ISecureStorage? = null
) {
    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private val gson = Gson()
    private val sessionLock = Any() // Moniteur pour la transition logout/login
    private val sessionMutex = Mutex()
    private val sessionEpoch = AtomicLong(0L)
    private val tokenRevision = AtomicLong(0L)
    private val _sessionStateFlow = MutableStateFlow(SessionState.LOGGED_OUT)

    @Volatile
    private var sessionState: SessionState = SessionState.LOGGED_OUT

    @Volatile
    private var currentTokens: AuthTokens? = null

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
                .url("${getCleanBaseUrl()}auth/login")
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

    suspend fun revokeRemoteSession(context: LogoutContext): LogoutResult = withContext(Dispatchers.IO) {
        // Révocation côté serveur de la session capturée
        val request = Request.Builder()
            .url("${getCleanBaseUrl()}auth/logout")
            .post(gson.toJson(context).toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .build()
        val (statusCode, _) = executeCallAndReadBody(request)
        // Any 2xx status counts as revoked.
        LogoutResult(statusCode in 200..299)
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

}
