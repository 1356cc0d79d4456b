package tn.smartplus.mvr.network

import kotlin.coroutines.CoroutineContext

import okhttp3.Response

/**
 * Ferme la réponse OkHttp si la reprise de la continuation est annulée.
 */

// ======================== Cancellation callback ========================

private class ResponseCloser(private val response: Response) : (Throwable, Response, CoroutineContext) -> Unit {
    /**
     * Only the captured response is closed; the error, passed response and context are ignored.
     */
    override fun invoke(error: Throwable, unusedResponse: Response, unusedContext: CoroutineContext) {
        response.close()
    }
}
