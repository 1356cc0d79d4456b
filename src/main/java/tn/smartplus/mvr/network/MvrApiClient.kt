/*
 * Talks HTTP to a module gateway through its /status and /cmd endpoints and returns every outcome
 * as a Kotlin Result. Each public method checks the base URL, builds a new OkHttp client with
 * buildClient and runs the request through executeCallAndReadBody. That method suspends on an
 * asynchronous call and records it in activeCalls, so cancelAllCalls can abort every request in
 * flight. HTTP status codes and exceptions become Result failures, except coroutine cancellation,
 * which is rethrown. When enforceLoopbackOnly is set, the destination host is checked against
 * isLoopbackHost before the request and again inside the client. sendCommandWithAck sends a
 * command and then polls getStatus until the module's accepted counter goes up.
 */
package tn.smartplus.mvr.network

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import java.net.Proxy
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import tn.smartplus.mvr.model.ModuleStatus

/**
 * socketFactoryProvider is called again every time buildClient runs, so each request gets its own
 * factory. enforceLoopbackOnly turns on both the client-level guards in buildClient and the URL
 * host checks at the start of each public request method.
 */
class MvrApiClient(
    private val socketFactoryProvider: (() -> SocketFactory)? = null,
    val enforceLoopbackOnly: Boolean = false
) {
    /**
     * One Gson instance is shared by all calls and is only used to parse the /status body into
     * ModuleStatus.
     */
    private val gson = Gson()

    // Suivi thread-safe des appels en cours pour permettre l'annulation globale HTTP.
    private val activeCalls: MutableSet<Call> = Collections.synchronizedSet(mutableSetOf())
    
    // Compteur thread-safe des appels annulés.
    val cancelledCallsCount: AtomicInteger = AtomicInteger(0)

    companion object {
        private const val TAG = "MvrApiClient"

        /**
         * Vérifie si l'hôte correspond à une adresse loopback sûre.
         */
        fun isLoopbackHost(host: String): Boolean {
            // Brackets are removed so that an IPv6 literal such as "[::1]" compares equal to
            // "::1".
            val cleanHost = host.trim().removePrefix("[").removeSuffix("]").trim()
            if (cleanHost.equals("localhost", ignoreCase = true)) return true
            if (cleanHost == "::1") return true
            
            val octets = cleanHost.split(".")
            if (octets.size == 4) {
                val parsed = octets.mapNotNull { it.toIntOrNull() }
                if (parsed.size == 4 && parsed.all { it in 0..255 }) {
                    if (parsed[0] == 127) return true
                }
            }
            return false
        }

        // Masque les commandes sensibles avant journalisation
        fun maskCommandForLog(cmd: String): String {
            val trimmed = cmd.trim()
            if (trimmed.startsWith("CFG+T+")) return ""
            if (trimmed.startsWith("CFG+W+")) return ""
            if (trimmed.startsWith("CFG+P+")) return ""
            if (trimmed.startsWith("CFG+U+")) return ""
            if (trimmed.startsWith("")) {
                // The limit of 4 keeps any further '+' signs inside the last piece. Only parts[2]
                // of the command appears in the returned log text, so the pieces after it never
                // reach the log.
                val parts = trimmed.split("+", limit = 4)
                if (parts.size >= 4) {
                    val target = parts[2]
                    return "" + target + ""
                }
                return ""
            }
            return trimmed
        }
    }

    /**
     * A new client is built for every request, so the timeout and retry settings apply per call.
     * Redirects are turned off so that a response cannot send the request to another host, which
     * also stops a loopback request being moved elsewhere.
     */
    private fun buildClient(timeoutSeconds: Long, retryOnFailure: Boolean = false): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .retryOnConnectionFailure(retryOnFailure)
            .followRedirects(false)
            .followSslRedirects(false)

        if (enforceLoopbackOnly) {
            builder.proxy(Proxy.NO_PROXY)
            builder.dns(LoopbackOnlyDns())
            // This interceptor checks the host of the request as the client actually sends it. It
            // runs on top of the up-front URL check in each public method.
            builder.addInterceptor { chain ->
                val host = chain.request().url.host
                if (!isLoopbackHost(host)) {
                    throw SecurityException("MvrApiClient : Destination hors loopback interdite en mode test : $host")
                }
                chain.proceed(chain.request())
            }
        }

        // In loopback mode the factory from the provider, or the platform default when there is no
        // provider, is wrapped in LoopbackOnlySocketFactory. Outside that mode, a null provider
        // leaves OkHttp's own factory in place.
        var factory: SocketFactory? = socketFactoryProvider?.invoke()
        if (enforceLoopbackOnly) {
            val baseFactory = factory ?: SocketFactory.getDefault()
            factory = LoopbackOnlySocketFactory(baseFactory)
        }
        if (factory != null) {
            builder.socketFactory(factory)
        }

        return builder.build()
    }

    /**
     * Annule tous les appels réseau OkHttp actifs (Call.cancel).
     */
    fun cancelAllCalls() {
        // The set is a synchronizedSet, so it has to be locked by hand while iterating. Otherwise
        // the callbacks that remove calls on OkHttp threads could change it mid-loop. Each call is
        // removed even when cancel throws, so the set is empty afterwards.
        synchronized(activeCalls) {
            val iterator = activeCalls.iterator()
            while (iterator.hasNext()) {
                val call = iterator.next()
                try {
                    call.cancel()
                    cancelledCallsCount.incrementAndGet()
                } catch (_: Throwable) {
                    // Ignorer
                }
                iterator.remove()
            }
        }
    }

    /**
     * Exécute un appel OkHttp de manière asynchrone et lit le corps de la réponse.
     */
    private suspend fun executeCallAndReadBody(httpClient: OkHttpClient, request: Request): Pair<Int, String> {
        // The continuation is resumed at most once. If the coroutine was cancelled, the callbacks
        // see isCancelled and drop the result instead of resuming.
        return suspendCancellableCoroutine { cont ->
            val call = httpClient.newCall(request)
            // The call is registered before enqueue so that cancelAllCalls can reach it while it
            // is still queued or running.
            activeCalls.add(call)

            // Cancelling the coroutine also cancels the underlying OkHttp call and counts it in
            // cancelledCallsCount.
            cont.invokeOnCancellation {
                try {
                    call.cancel()
                    cancelledCallsCount.incrementAndGet()
                } catch (_: Throwable) {}
                activeCalls.remove(call)
            }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activeCalls.remove(call)
                    if (!cont.isCancelled) {
                        cont.resumeWithException(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val code = response.code
                        // The whole body is read here on the OkHttp callback thread, so the caller
                        // only receives a status code and a String. A missing body becomes an
                        // empty string.
                        val text = response.body?.string() ?: ""
                        response.close()
                        activeCalls.remove(call)
                        if (!cont.isCancelled) {
                            cont.resume(Pair(code, text))
                        }
                    } catch (e: Exception) {
                        activeCalls.remove(call)
                        if (!cont.isCancelled) {
                            cont.resumeWithException(e)
                        }
                    }
                }
            })
        }
    }

    /**
     * Runs on Dispatchers.IO. The default timeout of 2 seconds applies to connect, read and write
     * separately.
     */
    suspend fun getStatus(baseUrl: String, token: String, timeoutSeconds: Long = 2L): Result<ModuleStatus> = withContext(Dispatchers.IO) {
        try {
            if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException("Adresse URL requise"))
            if (enforceLoopbackOnly) {
                val host = try {
                    java.net.URI(baseUrl.trim()).host ?: ""
                } catch (_: Exception) { "" }
                if (!isLoopbackHost(host)) {
                    // This exception is thrown inside the try, so the catch below turns it into a
                    // Result.failure and the caller never sees it thrown.
                    throw SecurityException("MvrApiClient : Destination hors loopback interdite en test : $host")
                }
            }

            val cleanBase = baseUrl.trim().trimEnd(*charArrayOf())
            val url = "$cleanBase/status"
            
            val requestBuilder = Request.Builder()
                .url(url)
                .header("Connection", "close")
                .get()
            // The X-API-Key header is only sent when a token is present, and it is trimmed first.
            if (token.isNotBlank()) {
                requestBuilder.addHeader("X-API-Key", token.trim())
            }
            val request = requestBuilder.build()
            // Retries on connection failure are allowed here because this request is a GET. The
            // command methods turn retries off so a POST is never sent twice.
            val httpClient = buildClient(timeoutSeconds, retryOnFailure = true)

            val (statusCode, bodyText) = executeCallAndReadBody(httpClient, request)

            when (statusCode) {
                200 -> {
                    // If the body is empty, Gson can return null; that case falls into the failure
                    // branch with version=null. Any status below 86 is also rejected: for example,
                    // version 85 gives the "protocole supporté" failure.
                    val parsed = gson.fromJson(bodyText, ModuleStatus::class.java)
                    val status = parsed?.copy(rawJson = bodyText)
                    if (status != null && status.version >= 86) {
                        Result.success(status)
                    } else {
                        Result.failure(IllegalStateException("Le module ne répond pas avec un protocole supporté (version=${status?.version})"))
                    }
                }
                401 -> Result.failure(IOException("401 Non autorisé : Jeton API incorrect"))
                404 -> Result.failure(IOException("404 Module introuvable sur la passerelle"))
                503 -> Result.failure(IOException("503 Module hors ligne ou passerelle/broker déconnecté"))
                else -> Result.failure(IOException("Erreur $statusCode : $bodyText"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The command is trimmed and sent in the X-Command header, while the POST body stays empty. A
     * blank command is rejected only after the loopback check has passed.
     */
    suspend fun sendCommand(baseUrl: String, token: String, command: String, timeoutSeconds: Long = 5L): Result<String> = withContext(Dispatchers.IO) {
        try {
            if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException("Adresse URL requise"))
            if (enforceLoopbackOnly) {
                val host = try {
                    java.net.URI(baseUrl.trim()).host ?: ""
                } catch (_: Exception) { "" }
                if (!isLoopbackHost(host)) {
                    throw SecurityException("MvrApiClient : Destination hors loopback interdite en test : $host")
                }
            }
            if (command.isBlank()) return@withContext Result.failure(IllegalArgumentException("Commande vide"))
            
            val cleanBase = baseUrl.trim().trimEnd(*charArrayOf())
            val url = "$cleanBase/cmd"
            val emptyBody = "".toRequestBody("text/plain".toMediaTypeOrNull())

            Log.d(TAG, "Envoi commande locale vers $url : ${maskCommandForLog(command)}")

            val requestBuilder = Request.Builder()
                .url(url)
                .header("Connection", "close")
                .post(emptyBody)
                .header("X-Command", command.trim())
            if (token.isNotBlank()) {
                requestBuilder.addHeader("X-API-Key", token.trim())
            }
            val request = requestBuilder.build()
            val httpClient = buildClient(timeoutSeconds, retryOnFailure = false)

            val (statusCode, bodyText) = executeCallAndReadBody(httpClient, request)

            when (statusCode) {
                200, 202 -> {
                    // A 200 or 202 reply with a blank body is still a success; the caller gets a
                    // placeholder text that includes the status code.
                    val result = if (bodyText.isBlank()) "Commande transmise (Code $statusCode)" else bodyText
                    Result.success(result)
                }
                400 -> Result.failure(IOException("400 Commande syntaxiquement invalide"))
                401 -> Result.failure(IOException("401 Non autorisé : Jeton API refusé"))
                404 -> Result.failure(IOException("404 Module inconnu sur la passerelle"))
                429 -> Result.failure(IOException("429 File pleine, commande invalide ou redémarrage en cours"))
                503 -> Result.failure(IOException("503 Module hors ligne ou session MQTT indisponible"))
                else -> Result.failure(IOException("Erreur $statusCode : $bodyText"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Résultat d'une commande HTTP (200 ou 202)
    data class HttpCommandResult(
        val statusCode: Int,
        val body: String,
        val isQueued: Boolean // true pour 202 Accepted
    )

    // Envoi de commandes de maintenance, supportant les réponses 200 et 202 (mise en file)
    suspend fun sendMaintenanceCommand(baseUrl: String, token: String, command: String, timeoutSeconds: Long = 5L): Result<HttpCommandResult> = withContext(Dispatchers.IO) {
        try {
            if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException("Adresse URL requise"))
            if (enforceLoopbackOnly) {
                val host = try {
                    java.net.URI(baseUrl.trim()).host ?: ""
                } catch (_: Exception) { "" }
                if (!isLoopbackHost(host)) {
                    throw SecurityException("MvrApiClient : Destination hors loopback interdite en test : $host")
                }
            }
            if (command.isEmpty()) return@withContext Result.failure(IllegalArgumentException("Commande vide"))

            // Validation stricte ASCII-only
            val encoder = java.nio.charset.Charset.forName("US-ASCII").newEncoder()
            if (!encoder.canEncode(command)) {
                return@withContext Result.failure(IllegalArgumentException("La commande contient des caractères non-ASCII"))
            }
            // Taille maximale : 127 octets
            val bytes = command.toByteArray(java.nio.charset.Charset.forName("US-ASCII"))
            // For ASCII text the byte count equals the character count. A command of 128
            // characters is therefore rejected, while one of 127 is accepted.
            if (bytes.size > 127) {
                return@withContext Result.failure(IllegalArgumentException("Taille de commande excessive : ${bytes.size} octets > 127 max"))
            }
            // Vérifier que tous les caractères sont imprimables (0x20 - 0x7E)
            for (c in command) {
                // This loop rejects control characters that pass the ASCII check. For example, a
                // tab (0x09) or DEL (0x7F) fails here.
                if (c.code !in 0x20..0x7E) {
                    return@withContext Result.failure(IllegalArgumentException("Caractères non imprimables dans la commande"))
                }
            }
            
            val cleanBase = baseUrl.trim().trimEnd(*charArrayOf())
            val url = "$cleanBase/cmd"
            val emptyBody = "".toRequestBody("text/plain".toMediaTypeOrNull())

            Log.d(TAG, "Envoi maintenance V88 vers $url : ${maskCommandForLog(command)}")

            val requestBuilder = Request.Builder()
                .url(url)
                .header("Connection", "close")
                .post(emptyBody)
                .header("X-Command", command)

            if (token.isNotBlank()) {
                requestBuilder.addHeader("X-API-Key", token.trim())
            }
            val request = requestBuilder.build()
            val httpClient = buildClient(timeoutSeconds, retryOnFailure = false)

            val (statusCode, bodyText) = executeCallAndReadBody(httpClient, request)

            // Every HTTP status counts as success here, including 401 or 503. Callers must look at
            // statusCode themselves; isQueued is true only for 202.
            Result.success(
                HttpCommandResult(
                    statusCode = statusCode,
                    body = bodyText,
                    isQueued = (statusCode == 202)
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * initialAccepted is the accepted counter from an earlier status read. Acknowledgement means a
     * later status shows a strictly higher value.
     */
    suspend fun sendCommandWithAck(
        baseUrl: String,
        token: String,
        command: String,
        initialAccepted: Long,
        timeoutMs: Long = 5000L
    ): Result<ModuleStatus> = withContext(Dispatchers.IO) {
        // The command is sent exactly once with a 3-second timeout. Any failure is returned at
        // once, before polling starts.
        val sendResult = sendCommand(baseUrl, token, command, timeoutSeconds = 3L)
        if (sendResult.isFailure) {
            return@withContext Result.failure(sendResult.exceptionOrNull() ?: IOException("Échec envoi local"))
        }

        val startTime = System.currentTimeMillis()
        // Each round waits 300 ms and then makes a status request with a 2-second timeout. The
        // deadline is only checked at the top of the loop, so the total time can run past
        // timeoutMs by up to one round, about 2.3 s. With the default of 5000 ms, a round that
        // starts at 4900 ms still runs to the end.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            delay(300)
            val statusResult = getStatus(baseUrl, token, timeoutSeconds = 2L)
            // Failed status reads are skipped silently, so a gateway that is briefly unreachable
            // only uses up time.
            if (statusResult.isSuccess) {
                val status = statusResult.getOrNull()
                if (status != null && status.accepted > initialAccepted) {
                    return@withContext Result.success(status)
                }
            }
        }
        // On timeout the command is not sent again. The caller cannot tell whether the module
        // executed it.
        Result.failure(IOException("Délai d'attente dépassé : accusé de réception non confirmé (aucun renvoi automatique)"))
    }
}
