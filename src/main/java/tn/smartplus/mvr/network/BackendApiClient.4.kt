package tn.smartplus.mvr.network

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tn.smartplus.mvr.model.AuthResponse
import tn.smartplus.mvr.model.AuthTokens
import tn.smartplus.mvr.model.ClientProfile
import tn.smartplus.mvr.model.RefreshRequest
import tn.smartplus.mvr.security.ISecureStorage

class BackendApiClient(
    private val secureStorage: ISecureStorage? = null
) {
    // --- État de session et synchronisation des verrous ---
    private val sessionLock = Any()
    private val refreshMutex = Mutex()
    private val sessionMutex = Mutex()
    private val sessionEpoch = AtomicLong(0L)
    private val tokenRevision = AtomicLong(0L)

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
                    .url("${getCleanBaseUrl()}auth/refresh")
                    .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
                    .header("Accept", "application/json")
                    .build()

                // The network call runs outside sessionMutex and sessionLock, so other session
                // access is not blocked while it is in flight. Only refreshMutex is held.
                try {
                    val callOutcome = executeCallAndReadBody(request)
                    val response = callOutcome.first
                    val body = callOutcome.second
                    
                    sessionMutex.withLock {
                        synchronized(sessionLock) {
                            // The session may have changed during the call. In that case the
                            // answer is dropped and state is left as it is.
                            if (sessionEpoch.get() != snapshot.epoch || currentTokens?.client?.id != snapshot.accountId) {
                                return@synchronized false
                            }
                            
                            if (response == 200) {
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
}
