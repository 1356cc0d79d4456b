package tn.smartplus.mvr.network

import com.google.gson.Gson
import java.net.Proxy
import java.net.URISyntaxException
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tn.smartplus.mvr.model.AuthTokens
import tn.smartplus.mvr.model.ClientProfile
import tn.smartplus.mvr.model.LogoutContext
import tn.smartplus.mvr.model.RegisterResponse
import tn.smartplus.mvr.security.ISecureStorage

class BackendApiClient @Throws(URISyntaxException::class) constructor(
    baseUrl: String = DEFAULT_BASE_URL,
    private val secureStorage: ISecureStorage? = null,
    customHttpClient: OkHttpClient? = null,
    allowCustomUrlForTesting: Boolean = false
) {

    companion object {
        private const val TAG = "BackendApiClient"
        const val DEFAULT_BASE_URL = "https://backend.example/api/v1/"
        const val DEFAULT_HEALTH_URL = "https://backend.example/health"

        internal val JSON_MEDIA_TYPE: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

        /**
         * Format UUID : 8-4-4-4-12 hexadécimaux (insensible à la casse), tirets obligatoires.
         */
        private val UUID_REGEX = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }

    /**
     * Validated once at construction; the constructor declares URISyntaxException.
     */
    val cleanBaseUrl: String = validateBaseUrl(baseUrl, allowCustomUrlForTesting)
    private val gson = Gson()

    private val httpClient: OkHttpClient = run {
        val builder = customHttpClient?.newBuilder() ?: OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            // ✅ retryOnConnectionFailure = false : pas de rejeu silencieux des requêtes.
            .retryOnConnectionFailure(false)
        if (allowCustomUrlForTesting) {
            // Test mode: redirects off, no proxy, and DNS and sockets limited to loopback.
            builder.followRedirects(false)
                .followSslRedirects(false)
                .proxy(Proxy.NO_PROXY)
                .dns(LoopbackOnlyDns())
                .socketFactory(LoopbackOnlySocketFactory())
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
                })
        } else {
            // Redirects are never followed in either mode.
            builder.followRedirects(false).followSslRedirects(false)
        }
        builder.build()
    }

    private val activeCalls = Collections.synchronizedSet(mutableSetOf<Call>())
    private val sessionLock = Any()
    private val refreshMutex = kotlinx.coroutines.sync.Mutex()
    private val sessionMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * The epoch starts at 1 and the revision at 0; both only ever increase.
     */
    private val sessionEpoch = java.util.concurrent.atomic.AtomicLong(1L)
    private val tokenRevision = java.util.concurrent.atomic.AtomicLong(0L)

    val currentEpoch: Long get() = sessionEpoch.get()
    val currentRevision: Long get() = tokenRevision.get()

    private val mutableSessionStateFlow = MutableStateFlow(SessionState.LOGGED_OUT)
    val sessionStateFlow: StateFlow<SessionState> = mutableSessionStateFlow.asStateFlow()

    @Volatile
    var sessionState: SessionState = SessionState.LOGGED_OUT
        private set

    @Volatile
    var currentTokens: AuthTokens? = null
        private set

    init {
        // ✅ Si un refresh était en vol ou une déconnexion inachevée au démarrage,
        // les tokens stockés ne sont pas rechargés.
        // On passe en état RECONNECT_REQUIRED pour forcer un re-login explicite.
        if (secureStorage?.isRefreshInFlight() == true) {
            logW(TAG, "Refresh en vol ou barrière de déconnexion détectée au démarrage : passage en RECONNECT_REQUIRED")
            sessionState = SessionState.RECONNECT_REQUIRED
            mutableSessionStateFlow.value = SessionState.RECONNECT_REQUIRED
            currentTokens = null
        } else {
            val storedTokens = secureStorage?.getAuthTokens()
            // ✅ SAFE PREFS : Validation défensive des tokens persistés
            // avant de restaurer la session.
            if (storedTokens != null &&
                BackendApiClient.isValidOpaqueToken(storedTokens.accessToken) &&
                BackendApiClient.isValidOpaqueToken(storedTokens.refreshToken)) {
                currentTokens = storedTokens
                sessionState = SessionState.AUTHENTICATED
                mutableSessionStateFlow.value = SessionState.AUTHENTICATED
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
                        val str = response.body?.string() ?: ""
                        response.close()
                        activeCalls.remove(call)
                        // A cancelled continuation must not be resumed; the call was already
                        // removed from the set.
                        if (!cont.isCancelled) {
                            cont.resumeWith(Result.success(Pair(status, str)))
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
            mutableSessionStateFlow.value = sessionState
            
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
            mutableSessionStateFlow.value = SessionState.LOGGED_OUT
            
            // With no storage configured, the local clear counts as successful.
            val cleared = secureStorage?.clearAuthTokens() ?: true
            // Fail-closed: if stored tokens could not be erased, the refresh-in-flight flag is set
            // so the next construction skips loading tokens and starts in RECONNECT_REQUIRED.
            if (!cleared) {
                // ✅ Stratégie fail-closed : on marque la session comme nécessitant une nouvelle connexion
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
}
