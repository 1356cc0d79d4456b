/*
 * Copies each emitted session state into the view model's _sessionState. For RECONNECT_REQUIRED
 * and LOGGED_OUT it also clears dependent state, and both reset the sharing context. Any other
 * state only updates _sessionState.
 */
package tn.smartplus.mvr.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import tn.smartplus.mvr.network.SessionState

internal class SessionStateCollector(private val model: MvrViewModel) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        model._sessionState.value = value
        when (value) {
            // Shows a reconnect message, drops the last status and marks the model offline.
            SessionState.RECONNECT_REQUIRED -> {
                model._message.value = "Reconnexion requise : session expirée ou compromise"
                model._status.value = null
                model._isOnline.value = false
                model.resetSharingContextAndStates()
            }
            SessionState.LOGGED_OUT -> {
                model._currentClient.value = null
                model.resetSharingContextAndStates()
            }
            else -> {}
        }
    }
}
