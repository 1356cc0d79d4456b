/*
 * Asks the view model for the current status of an earlier cloud command and stores the result,
 * with the busy flag set during the call.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun checkCommandStatus(
  viewModel: MvrViewModel,
  moduleId: String,
  response: CloudCommandResponse,
  busy: MutableState<Boolean>,
  command: MutableState<CloudCommandResponse?>,
  message: MutableState<String?>,
) {
  busy.value = true
  try {
    // Only the command ID from the earlier response is sent, and on success the returned response
    // replaces the stored command.
    viewModel.advancedCommandStatus(moduleId, response.commandeId)
      .onSuccess { command.value = it }
      .onFailure { message.value = advancedError(it) }
  } finally {
    // This runs even if the call throws, so busy never stays true.
    busy.value = false
  }
}
