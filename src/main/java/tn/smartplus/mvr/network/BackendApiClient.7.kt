package tn.smartplus.mvr.network

import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.model.CloudHistoryResponse
import tn.smartplus.mvr.model.SnapshotPageResponse

object BackendApiClient {
    /**
     * Envia un comando para un modulo hacia el backend.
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
            requestId = commandId,
            action = action,
            params = arguments,
            timeoutSeconds = ttlSeconds,
            moduleId = moduleId
        )
    }

    /** Consulta el estado de un comando previamente enviado. */
    suspend fun getCommandStatus(commandUuid: String): Result<CloudCommandResponse> =
        executeAuthenticatedGet(
            path = "commands/$commandUuid",
            responseClass = CloudCommandResponse::class.java
        )

    /** Obtiene una pagina del historial del backend para un modulo. */
    suspend fun getHistory(moduleId: String, limit: Int = 50, beforeId: String? = null): Result<CloudHistoryResponse> =
        withContext(Dispatchers.IO) {
            // limit and beforeId are forwarded unchanged on Dispatchers.IO.
            getHistoryRequest(moduleId, limit, beforeId)
        }

    /** Obtiene una pagina de snapshots. */
    suspend fun getSnapshotPage(
        limit: Int = 50,
        pageToken: String? = null
    ): Result<SnapshotPageResponse> = withContext(Dispatchers.IO) {
        // limit and pageToken are forwarded unchanged on Dispatchers.IO.
        getSnapshotPageRequest(limit, pageToken)
    }
}
