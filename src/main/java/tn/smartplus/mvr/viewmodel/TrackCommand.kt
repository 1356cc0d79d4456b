/*
 * Polls the backend for a command's status until the status is terminal, 36 seconds have passed
 * since ctx.startedAtMs, the backend answers 401 or 403, or the scope is cancelled. After a 500 ms
 * start delay, each pass checks the deadline, fetches the status, updates tracked state on success
 * and waits 1.5 s. The context is checked again after the request, so a stale context never writes
 * results.
 */
package tn.smartplus.mvr.viewmodel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.network.BackendApiException

internal suspend fun MvrViewModel.trackCommand(ctx: CommandTrackingContext, initialResp: CloudCommandResponse) = coroutineScope {
    try {
        delay(500)
        // Measured from ctx.startedAtMs, not from this call, so time spent before tracking began
        // counts. With 1500 ms pauses this allows at most about 23 polls.
        val timeoutMs = 36000L
        while (isActive) {
            val now = System.currentTimeMillis()
            if (now - ctx.startedAtMs >= timeoutMs) {
                // Tracking timed out: warn only if the command never reached a terminal state
                if (!isTrackingContextValid(ctx)) return@coroutineScope

                // Falls back to the first response's status when no tracked command has been
                // recorded yet.
                val finalStatus = _trackedCommand.value?.statut ?: initialResp.statut
                if (finalStatus !in MvrViewModel.TERMINAL_COMMAND_STATUSES) {
                    lastCommandMessage.value = "Suivi non actualisé. Consultez l'état des sorties."
                    _message.value = "Suivi non actualisé. Consultez l'état des sorties."
                }
                return@coroutineScope
            }
            if (!isTrackingContextValid(ctx)) return@coroutineScope

            val result = backendClient.getCommandStatus(ctx.commandId)
            // The request suspends, so the context may have been invalidated meanwhile; a late
            // response is then dropped.
            if (!isTrackingContextValid(ctx)) return@coroutineScope

            result.onSuccess { response ->
                updateTrackedCommandState(response)
                refreshActiveCloudModuleStatus()
                if (response.statut in MvrViewModel.TERMINAL_COMMAND_STATUSES) {
                    Log.d(
                        "CommandTracking",
                        "Terminal state reached (${response.statut}) for command ${ctx.commandId}, stopping tracking"
                    )
                    return@coroutineScope
                }
            }
            // Stop polling once the session is no longer authorized
            val error = result.exceptionOrNull()
            // Other failures, such as network errors or other codes, keep polling until the
            // deadline.
            if (error is BackendApiException && (error.statusCode == 401 || error.statusCode == 403)) {
                return@coroutineScope
            }
            delay(1500)
        }
    } catch (_: CancellationException) {
        // Scope cancelled
    }
}
