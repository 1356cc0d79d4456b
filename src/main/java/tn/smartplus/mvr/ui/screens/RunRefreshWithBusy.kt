package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun runRefreshWithBusy(
  busy: MutableState<Boolean>,
  viewModel: MvrViewModel,
  moduleId: String,
  aiEnabled: Boolean,
  channels: MutableState<ExternalChannels?>,
  message: MutableState<String?>,
  rules: MutableState<EquipmentAutomations?>,
) {
  busy.value = true
  // An earlier error is cleared, so it does not stay beside a successful refresh.
  message.value = null
  // The finally block resets busy even when refresh throws or the coroutine is cancelled, so the
  // screen is not left busy.
  try { refresh(viewModel, moduleId, aiEnabled, channels, message, rules) } finally { busy.value = false }
}
