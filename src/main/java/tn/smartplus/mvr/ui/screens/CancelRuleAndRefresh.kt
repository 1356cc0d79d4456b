/*
 * Cancels one automation rule through the view model, writes the outcome to the shared message
 * state, then reloads the module's channels and rules while the busy flag is set.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.EquipmentAutomation
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun cancelRuleAndRefresh(
  viewModel: MvrViewModel,
  moduleId: String,
  rule: EquipmentAutomation,
  busy: MutableState<Boolean>,
  message: MutableState<String?>,
  aiEnabled: Boolean,
  channels: MutableState<ExternalChannels?>,
  rules: MutableState<EquipmentAutomations?>,
) {
  busy.value = true
  try {
    viewModel.cancelAutomation(moduleId, rule).onSuccess { message.value = "Programmation désactivée." }.onFailure { message.value = advancedError(it) }
    // This runs after both success and failure, so the lists are reloaded even when the cancel
    // failed.
    refresh(viewModel, moduleId, aiEnabled, channels, message, rules)
  } finally { busy.value = false }
}
