/*
 * Cancellation handler that cancels the OkHttp call and removes it from the client's activeCalls,
 * whatever the error.
 */
package tn.smartplus.mvr.network

import okhttp3.Call

private class ExecuteCallCancellableCanceller(
    private val call: Call,
    private val client: BackendApiClient
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        call.cancel()
        client.activeCalls.remove(call)
    }
}
