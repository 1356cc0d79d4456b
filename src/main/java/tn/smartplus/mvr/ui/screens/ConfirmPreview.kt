/*
 * Confirms a previewed proposition through the view model and writes the outcome into Compose
 * states owned by the caller. busy stays true for the whole call, including the panel reload on
 * success. The finally block lowers busy even if the call throws.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.ActionPreview
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun confirmPreview(
    viewModel: MvrViewModel,
    moduleId: String,
    preview: ActionPreview,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    command: MutableState<CloudCommandResponse?>,
    previewState: MutableState<ActionPreview?>,
    aiEnabled: Boolean,
    channels: MutableState<ExternalChannels?>,
    rules: MutableState<EquipmentAutomations?>
) {
    busy.value = true
    // Clearing the old status first keeps it from showing beside the new outcome.
    message.value = null
    try {
        viewModel.confirmAction(moduleId, preview.propositionId).onSuccess { confirmation ->
            command.value = confirmation.commande
            // When the confirmation carries an automation, its summary replaces the generic
            // request message.
            message.value = confirmation.automatisme?.let { "Programmation enregistrée : ${it.resume}" } ?: "Demande enregistrée. Vérifiez son résultat ci-dessous."
            previewState.value = null
            refreshPanel(viewModel, moduleId, aiEnabled, channels, message, rules)
        }.onFailure { error ->
            message.value = advancedError(error)
            // The preview is dropped on failure too, so the user must request a new one.
            previewState.value = null
        }
    } finally {
        busy.value = false
    }
}
