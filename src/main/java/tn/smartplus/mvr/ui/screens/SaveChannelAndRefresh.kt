/*
 * Saves one external channel's enabled state and optional configuration, reports the outcome in
 * the shared message, then reloads channels and rules while the busy flag is set.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannel
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun saveChannelAndRefresh(
  viewModel: MvrViewModel,
  moduleId: String,
  channel: ExternalChannel,
  enabled: Boolean,
  config: Map<String, String>?,
  busy: MutableState<Boolean>,
  message: MutableState<String?>,
  aiEnabled: Boolean,
  channels: MutableState<ExternalChannels?>,
  rules: MutableState<EquipmentAutomations?>,
  onSaved: () -> Unit,
) {
  busy.value = true
  // Clearing first keeps an earlier message from showing beside this save's result.
  message.value = null
  try {
    // onSaved runs only on success, after the message is set and before the refresh.
    viewModel.saveExternalChannel(moduleId, channel, enabled, config).onSuccess { message.value = "Canal enregistré."; onSaved() }.onFailure { message.value = advancedError(it) }
    // This runs whether the save succeeded or failed.
    refresh(viewModel, moduleId, aiEnabled, channels, message, rules)
  } finally { busy.value = false }
}
