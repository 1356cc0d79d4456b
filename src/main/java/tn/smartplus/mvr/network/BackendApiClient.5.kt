package tn.smartplus.mvr.network

import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import tn.smartplus.mvr.model.AuthTokens

class BackendApiClient {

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

    @Volatile var currentTokens: AuthTokens? = null
        private set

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
    private suspend fun <T> executeAuthenticatedCall(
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

}
