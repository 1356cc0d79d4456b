package tn.smartplus.mvr.network

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tn.smartplus.mvr.model.AuthTokens
import tn.smartplus.mvr.model.CloudModule
import tn.smartplus.mvr.model.SnapshotPageResponse
import tn.smartplus.mvr.model.SnapshotResult

class BackendApiClient {
    companion object {
        const val PAGE_LIMIT_MODULES = 50
        const val MAX_TOTAL_MODULES = 500
        const val GLOBAL_SYNC_TIMEOUT_MS = 30_000L
    }


    @Volatile
    private var currentTokens: AuthTokens? = null

    private val sessionMutex = Mutex()

    private val sessionEpoch = AtomicLong(0L)

    /**
     * Reads the whole snapshot page by page, retrying when the snapshot changes or expires,
     * and fails if the session changes before the result is published.
     */
    suspend fun fetchFullSnapshot(maxRetries: Int): Result<SnapshotResult> = withContext(Dispatchers.IO) {
        var attempt = 0

        val initialEpoch = sessionEpoch.get()
        // A null client id is recorded too; a client appearing later also counts as a session
        // change.
        val initialClientId = getCurrentTokens()?.client?.id
        // The timeout covers all attempts together and is never reset on retry, so backoff delays
        // count against the 30 s.
        val startTime = System.currentTimeMillis()

        while (attempt <= maxRetries) {
            if (sessionEpoch.get() != initialEpoch || getCurrentTokens()?.client?.id != initialClientId) {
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

                if (sessionEpoch.get() != initialEpoch || getCurrentTokens()?.client?.id != initialClientId) {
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
                    if (sessionEpoch.get() != initialEpoch || getCurrentTokens()?.client?.id != initialClientId) {
                        return@withContext Result.failure(BackendApiException(401, "SESSION_EXPIRED", "Session modifiée avant publication du snapshot"))
                    }
                    
                    return@withContext Result.success(
                        SnapshotResult(
                            snapshotId = rootSnapshotId ?: "",
                            modules = accumulatedModules,
                            profil = firstPageData?.profil,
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

}
