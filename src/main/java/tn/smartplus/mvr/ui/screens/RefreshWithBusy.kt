/*
 * Wraps the panel refresh in a busy flag so the screen can show progress while it runs. The
 * message is cleared first, and finally resets busy even when the refresh throws or is cancelled.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun refreshWithBusy(
    busy: MutableState<Boolean>,
    viewModel: MvrViewModel,
    moduleId: String,
    aiEnabled: Boolean,
    channels: MutableState<ExternalChannels?>,
    message: MutableState<String?>,
    rules: MutableState<EquipmentAutomations?>
) {
    busy.value = true
    message.value = null
    try {
        refreshPanel(viewModel, moduleId, aiEnabled, channels, message, rules)
    } finally {
        busy.value = false
    }
}
