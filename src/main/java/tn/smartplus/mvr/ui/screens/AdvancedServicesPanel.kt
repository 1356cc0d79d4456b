/*
 * Builds the advanced-services panel for one module. In it a user can draft an AI schedule from
 * free text, confirm it in a dialog, check a command and disable active schedules, and also
 * configure, toggle and test external notification channels. AdvancedServicesPanel keeps all of
 * its state in remembered MutableState objects. It passes the raw state objects to suspend
 * helpers, which it launches on the composition's coroutine scope so they can set the busy flag,
 * the message and the reloaded data. refresh reloads channels and, when AI is on, automations;
 * advancedError turns backend error codes into French messages.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tn.smartplus.mvr.model.ActionPreview
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannel
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.network.BackendApiException
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.actualiserLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.annulerLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.annulerTestLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.confirmerActionLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.desactiverProgrammationLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.enregistrerActiverLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.envoyerTestLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.preparerActionButtonLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.remplacerCoordonneesLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.testMessageText
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.testerEnvoiLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.verifierResultatLabel
import tn.smartplus.mvr.ui.screens.ComposableSingletonsAdvancedServicesPanel.votreDemandeLabel
import tn.smartplus.mvr.viewmodel.MvrViewModel

/**
 * Renders the collapsible panel and its two dialogs. The busy flag disables nearly every control
 * while one request is in flight, so each action competes for that single flag.
 */
@Composable
fun AdvancedServicesPanel(viewModel: MvrViewModel, moduleId: String, aiEnabled: Boolean) {
    // The coroutines started here are cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // The helpers take the states themselves; the panel reads them through delegates.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    var instruction by remember { mutableStateOf("") }
    val previewState = remember { mutableStateOf<ActionPreview?>(null) }
    var preview by previewState
    // The state objects named command and rules are what the helpers receive; cloudResponse and
    // automations are only their delegate views inside the panel.
    val command = remember { mutableStateOf<CloudCommandResponse?>(null) }
    var cloudResponse by command
    val rules = remember { mutableStateOf<EquipmentAutomations?>(null) }
    var automations by rules
    val channelsState = remember { mutableStateOf<ExternalChannels?>(null) }
    var channels by channelsState
    // A non-null channel name opens the test-confirmation dialog for that channel.
    var canalToTest by remember { mutableStateOf<String?>(null) }

    // Requests a preview for the drafted text. It skips the call when busy or when the text is
    // blank, so pressing Enter or double-tapping while a request runs starts nothing new.
    fun prepareAction(text: String) {
        if (!busy && text.isNotBlank()) {
            scope.launch {
                // Clearing preview closes any confirmation dialog still open from an earlier draft
                // before the new request starts.
                busy = true; message = null; preview = null
                try {
                    viewModel.previewAction(moduleId, text)
                        .onSuccess { preview = it }
                        .onFailure { message = advancedError(it) }
                } finally {
                    // Runs in finally so the controls unlock even when the call throws or the
                    // coroutine is cancelled.
                    busy = false
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The data reloads only on opening; collapsing the panel issues no request.
        OutlinedButton(
            onClick = {
                expanded = !expanded
                if (expanded) {
                    scope.launch {
                        refreshWithBusy(busyState, viewModel, moduleId, aiEnabled, channelsState, messageState, rules)
                    }
                }
            },
            enabled = !busy,
        ) {
            Text(if (expanded) "Masquer les services avancés" else "Commandes IA, notifications et intégrations")
        }
        if (expanded) {
            // Schedules and the AI command section appear only when the module has AI enabled; the
            // channel section below does not depend on it.
            if (aiEnabled) {
                Text("Programmations IA", style = MaterialTheme.typography.titleSmall)
                Text("Les commandes vocales sont accessibles directement dans l’onglet Commande. Vous pouvez préparer ici une programmation, par exemple : « Active porte chaque jour à 08:00 ».")
                // An edit that would pass 1,000 characters is dropped whole rather than truncated:
                // pasting into 995 characters to reach 1,005 leaves the field unchanged. Any
                // accepted edit clears the preview, so a preview built from older text cannot be
                // confirmed.
                OutlinedTextField(
                    value = instruction,
                    onValueChange = { if (it.length <= 1_000) { instruction = it; preview = null } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = votreDemandeLabel,
                )
                Button(
                    onClick = { prepareAction(instruction) },
                    enabled = !busy && instruction.isNotBlank(),
                    content = preparerActionButtonLabel,
                )
                // Shown once the command state holds a response, and offers a status check against
                // that response.
                cloudResponse?.let { response ->
                    Text(response.message)
                    Text("Commande : ${response.commandeId}", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                checkCommandStatus(viewModel, moduleId, response, busyState, command, messageState)
                            }
                        },
                        enabled = !busy,
                        content = verifierResultatLabel,
                    )
                }
                automations?.items?.forEach { item ->
                    HorizontalDivider()
                    Text(item.resume)
                    // The next run time is shown as the server sends it, labelled UTC with no
                    // local conversion.
                    Text(
                        if (item.active) "Prochain passage : ${item.prochainPassage} (UTC)"
                        else "Programmation désactivée",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    item.dernierResultat?.let { Text("Dernier passage : $it", style = MaterialTheme.typography.bodySmall) }
                    // Only active schedules get a disable button; an inactive one shows just its
                    // label and last result.
                    if (item.active) {
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    cancelRuleAndRefresh(viewModel, moduleId, item, busyState, messageState, aiEnabled, channelsState, rules)
                                }
                            },
                            enabled = !busy,
                            content = desactiverProgrammationLabel,
                        )
                    }
                }
            }
            Text("Notifications externes", style = MaterialTheme.typography.titleSmall)
            Text("Activez d’abord les bilans ou alertes dans « Rapports programmés ». Seules les nouvelles notifications seront transmises. Les coordonnées restent sur le serveur.")
            channels?.let { current ->
                if (!current.smtpDisponible) Text("Le service email du serveur est actuellement indisponible.")
                current.items.forEach { channel ->
                    key(channel.canal, channel.version) {
                        ExternalChannelEditor(
                            channel = channel,
                            busy = busy,
                            onSave = { enabled, values, onSaved ->
                                scope.launch {
                                    saveChannelAndRefresh(viewModel, moduleId, channel, enabled, values, busyState, messageState, aiEnabled, channelsState, rules, onSaved)
                                }
                            },
                            onTest = { canalToTest = channel.canal },
                        )
                    }
                }
                // At most the first ten deliveries are listed. Any status outside the five named
                // values shows as a failure, so an unexpected value reads "échec".
                current.livraisons.take(10).forEach { delivery ->
                    Text(
                        "${delivery.canal} : ${when (delivery.statut) {
                            "accepted" -> "accepté par le service"
                            "uncertain" -> "résultat incertain"
                            "pending" -> "en attente"
                            "processing" -> "en cours"
                            "cancelled" -> "annulé"
                            else -> "échec"
                        }}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        runRefreshWithBusy(busyState, viewModel, moduleId, aiEnabled, channelsState, messageState, rules)
                    }
                },
                enabled = !busy,
                content = actualiserLabel,
            )
            Text(
                "Un envoi accepté par un service ne garantit pas sa lecture. Une programmation manquée ou un résultat incertain ne sont pas rejoués automatiquement.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The last message stays on screen until an action clears or replaces it.
            message?.let { Text(it) }
            // The bar appears only inside the expanded section, although the dialogs below can
            // also set busy.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // This dialog sits outside the Column, so it shows whenever a preview exists, even with the
    // panel collapsed. Outside taps are ignored while a request runs, and both buttons are
    // disabled then.
    preview?.let { current ->
        AlertDialog(
            onDismissRequest = { if (!busy) preview = null },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            confirmPreview(viewModel, moduleId, current, busyState, messageState, command, previewState, aiEnabled, channelsState, rules)
                        }
                    },
                    enabled = !busy,
                    content = confirmerActionLabel,
                )
            },
            dismissButton = { TextButton(onClick = { preview = null }, enabled = !busy, content = annulerLabel) },
            title = { Text("Confirmer pour le module $moduleId") },
            text = { Text("${current.resume}\n\n${current.avertissement}\n\nAperçu valable deux minutes. Questions restantes : ${current.quotaRestant}.") },
        )
    }

    // The channel name is captured as canal before canalToTest is cleared. The dialog therefore
    // closes at once while the test still targets the right channel.
    canalToTest?.let { canal ->
        AlertDialog(
            onDismissRequest = { canalToTest = null },
            confirmButton = {
                Button(
                    onClick = {
                        canalToTest = null
                        scope.launch {
                            testChannel(viewModel, moduleId, canal, busyState, messageState)
                        }
                    },
                    enabled = !busy,
                    content = envoyerTestLabel,
                )
            },
            dismissButton = { TextButton(onClick = { canalToTest = null }, content = annulerTestLabel) },
            title = { Text("Envoyer un test $canal ?") },
            text = testMessageText,
        )
    }
}

/**
 * Edits one channel. The email channel has no fields and can only be toggled. Telegram and webhook
 * each use two text fields, whose meaning depends on the channel name: bot token and recipient id,
 * or HTTPS address and shared secret.
 */
@Composable
private fun ExternalChannelEditor(
    channel: ExternalChannel,
    busy: Boolean,
    onSave: (Boolean, Map<String, String>?, () -> Unit) -> Unit,
    onTest: () -> Unit,
) {
    // These hold secrets while typed and are reset only by the save callback or by re-keying from
    // the parent.
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }
    var replacing by remember { mutableStateOf(false) }
    HorizontalDivider()
    Text(
        when (channel.canal) {
            "email" -> "Email du compte vérifié"
            "telegram" -> "Telegram"
            else -> "Webhook sécurisé"
        },
        style = MaterialTheme.typography.titleSmall,
    )
    Text(if (channel.active) "Activé" else "Désactivé")
    if (channel.canal != "email") {
        Text(
            if (channel.canal == "telegram") "Créez votre bot avec @BotFather, démarrez la conversation avec ce bot, puis renseignez son jeton et l’identifiant du destinataire."
            else "Adresse HTTPS publique de votre outil et secret partagé de 32 caractères minimum. Les événements sont signés pour vérifier leur origine.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The fields show for a channel not yet configured, or after the user asks to replace
        // stored coordinates. Otherwise only the replace button shows, and the stored values are
        // never shown back.
        if (!channel.configuree || replacing) {
            // Input is cut at 2,048 characters instead of rejected. The value is masked for
            // Telegram (the token) and shown in clear for a webhook URL.
            OutlinedTextField(value = first, onValueChange = { first = it.take(2_048) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text(if (channel.canal == "telegram") "Jeton du bot" else "Adresse HTTPS") }, visualTransformation = if (channel.canal == "telegram") PasswordVisualTransformation() else VisualTransformation.None)
            // The second field caps at 128 characters and is masked only for the webhook secret; a
            // Telegram recipient id stays visible.
            OutlinedTextField(value = second, onValueChange = { second = it.take(128) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text(if (channel.canal == "telegram") "Identifiant du destinataire" else "Secret partagé") }, visualTransformation = if (channel.canal == "webhook") PasswordVisualTransformation() else VisualTransformation.None)
            // Saving always requests activation, with both values trimmed; the button stays
            // disabled until both fields hold non-blank text.
            Button(
                onClick = {
                    onSave(
                        true,
                        if (channel.canal == "telegram") mapOf("bot_token" to first.trim(), "chat_id" to second.trim())
                        else mapOf("url" to first.trim(), "secret" to second.trim()),
                    ) {
                        // Cleared once the server accepted them; a refused save keeps what was typed.
                        first = ""; second = ""; replacing = false
                    }
                },
                enabled = !busy && first.isNotBlank() && second.isNotBlank(),
                content = enregistrerActiverLabel,
            )
        } else {
            OutlinedButton(onClick = { replacing = true }, enabled = !busy, content = remplacerCoordonneesLabel)
        }
    }
    // Toggling is offered for email and for any configured channel. It sends the inverted active
    // flag with no values and a callback that does nothing.
    if (channel.canal == "email" || channel.configuree) {
        OutlinedButton(onClick = { onSave(!channel.active, null) {} }, enabled = !busy) {
            Text(if (channel.active) "Désactiver ce canal" else "Activer ce canal")
        }
    }
    // Tests are offered only for active channels; the parent confirms before sending.
    if (channel.active) OutlinedButton(onClick = onTest, enabled = !busy, content = testerEnvoiLabel)
}

/**
 * Reloads the channels and, when AI is enabled, the scheduled automations.
 */
internal suspend fun refresh(
    viewModel: MvrViewModel,
    moduleId: String,
    aiEnabled: Boolean,
    channels: MutableState<ExternalChannels?>,
    message: MutableState<String?>,
    rules: MutableState<EquipmentAutomations?>,
) {
    // The two loads run one after the other. A channel failure does not stop the automations load,
    // and a later failure overwrites the earlier message. A success never clears an old message.
    viewModel.externalChannels(moduleId).onSuccess { channels.value = it }.onFailure { message.value = advancedError(it) }
    if (aiEnabled) {
        viewModel.equipmentAutomations(moduleId).onSuccess { rules.value = it }.onFailure { message.value = advancedError(it) }
    }
}

/** The same reload as [refresh], under the name the preview and busy helpers use. */
internal suspend fun refreshPanel(
    viewModel: MvrViewModel,
    moduleId: String,
    aiEnabled: Boolean,
    channels: MutableState<ExternalChannels?>,
    message: MutableState<String?>,
    rules: MutableState<EquipmentAutomations?>,
) = refresh(viewModel, moduleId, aiEnabled, channels, message, rules)

/**
 * A throwable that is not a BackendApiException, or has no matching code, gets the generic message
 * asking the user to refresh before retrying.
 */
fun advancedError(e: Throwable): String = when ((e as? BackendApiException)?.errorCode) {
    "PROPOSAL_EXPIRED" -> "Proposition expirée. Préparez un nouvel aperçu."
    "VALIDATION_ERROR" -> "Vérifiez les champs saisis et le format des identifiants."
    "MODULE_OFFLINE", "BROKER_UNAVAILABLE" -> "Module ou liaison indisponible : aucune commande envoyée."
    "AI_ACTION_UNCLEAR" -> "Action ou sortie non reconnue. Utilisez le nom enregistré dans les réglages Cloud (ex. porte / الباب) ou précisez la sortie 1 ou 2."
    "VERSION_CONFLICT" -> "Les réglages ont changé. Actualisez cette rubrique."
    "FEATURE_UNAVAILABLE" -> "Votre offre ne permet plus cette fonction."
    "AI_QUOTA_REACHED" -> "Les 50 questions du jour sont utilisées. Réessayez demain."
    else -> "Opération non confirmée. Actualisez avant de réessayer."
}
