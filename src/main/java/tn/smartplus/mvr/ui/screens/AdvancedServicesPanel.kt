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
import tn.smartplus.mvr.viewmodel.MvrViewModel

@Composable
fun AdvancedServicesPanel(viewModel: MvrViewModel, moduleId: String, aiEnabled: Boolean) {
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var instruction by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<ActionPreview?>(null) }
    var cloudResponse by remember { mutableStateOf<CloudCommandResponse?>(null) }
    var automations by remember { mutableStateOf<EquipmentAutomations?>(null) }
    var channels by remember { mutableStateOf<ExternalChannels?>(null) }
    // A non-null value opens the test confirmation dialog for that channel.
    var editingCanal by remember { mutableStateOf<String?>(null) }

    // Reloads the channels and, when AI is enabled, the scheduled automations.
    suspend fun refresh() {
        // A failure leaves the previously loaded value in place. If both calls fail, the
        // automations error overwrites the channels error.
        viewModel.externalChannels(moduleId).onSuccess { channels = it }.onFailure { message = advancedError(it) }
        // Automations are fetched only when AI is enabled, matching the section that displays
        // them.
        if (aiEnabled) {
            viewModel.equipmentAutomations(moduleId).onSuccess { automations = it }.onFailure { message = advancedError(it) }
        }
    }

    fun prepareAction(text: String) {
        // Nothing happens while another request runs or when the text is blank.
        if (!busy && text.isNotBlank()) {
            scope.launch {
                // A stale preview and message are cleared before the request, so an old dialog
                // cannot reopen while the new one is prepared.
                busy = true; message = null; preview = null
                try {
                    viewModel.previewAction(moduleId, text)
                        .onSuccess { preview = it }
                        .onFailure { message = advancedError(it) }
                } finally {
                    busy = false
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                expanded = !expanded
                if (expanded) {
                    // Data is reloaded only when the panel opens, not when it closes.
                    scope.launch {
                        busy = true
                        refresh()
                        busy = false
                    }
                }
            },
            enabled = !busy,
        ) {
            Text(if (expanded) "Masquer les services avancés" else "Commandes IA, notifications et intégrations")
        }
        if (expanded) {
            if (aiEnabled) {
                Text("Programmations IA", style = MaterialTheme.typography.titleSmall)
                Text("Les commandes vocales sont accessibles directement dans l’onglet Commande. Vous pouvez préparer ici une programmation, par exemple : « Active porte chaque jour à 08:00 ».")
                OutlinedTextField(
                    value = instruction,
                    onValueChange = { if (it.length <= 1_000) { instruction = it; preview = null } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Programmation souhaitée") },
                )
                Button(
                    onClick = { prepareAction(instruction) },
                    enabled = !busy && instruction.isNotBlank(),
                ) { Text("Préparer la programmation") }
                cloudResponse?.let { response ->
                    Text(response.message)
                    Text("Commande : ${response.commandeId}", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                busy = true
                                // The result replaces the shown response, so the block keeps
                                // showing the latest message and command id.
                                viewModel.confirmCloudCommand(moduleId, response)
                                    .onSuccess { cloudResponse = it }
                                    .onFailure { message = advancedError(it) }
                                busy = false
                            }
                        },
                        enabled = !busy,
                    ) { Text("Envoyer vers l’équipement") }
                }
                automations?.items?.forEach { item ->
                    HorizontalDivider()
                    Text(item.resume)
                    Text(
                        if (item.active) "Prochain passage : ${item.prochainPassage} (UTC)"
                        else "Programmation désactivée",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    item.dernierResultat?.let { Text("Dernier passage : $it", style = MaterialTheme.typography.bodySmall) }
                    if (item.active) {
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    busy = true
                                    viewModel.runEquipmentAutomation(moduleId, item.id)
                                        .onSuccess { refresh() }
                                        .onFailure { message = advancedError(it) }
                                    busy = false
                                }
                            },
                            enabled = !busy,
                        ) { Text("Exécuter maintenant") }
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
                            onSave = { save, values ->
                                scope.launch {
                                    busy = true; message = null
                                    viewModel.saveExternalChannel(moduleId, channel.canal, save, values)
                                        .onSuccess { refresh() }
                                        .onFailure { message = advancedError(it) }
                                    busy = false
                                }
                            },
                            onTest = { editingCanal = channel.canal },
                        )
                    }
                }
                // Only the first 10 deliveries are listed. Any unrecognised status is shown as a
                // failure.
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
                        busy = true
                        refresh()
                        busy = false
                    }
                },
                enabled = !busy,
            ) { Text("Actualiser") }
            Text(
                "Un envoi accepté par un service ne garantit pas sa lecture. Une programmation manquée ou un résultat incertain ne sont pas rejoués automatiquement.",
                style = MaterialTheme.typography.bodySmall,
            )
            message?.let { Text(it) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    preview?.let { current ->
        AlertDialog(
            onDismissRequest = { if (!busy) preview = null },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            busy = true
                            viewModel.confirmAction(moduleId, current)
                                .onSuccess { cloudResponse = it; preview = null; refresh() }
                                .onFailure { message = advancedError(it) }
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text("Confirmer") }
            },
            dismissButton = { TextButton(onClick = { preview = null }, enabled = !busy) { Text("Annuler") } },
            title = { Text("Confirmer pour le module $moduleId") },
            text = { Text("${current.resume}\n\n${current.avertissement}\n\nAperçu valable deux minutes. Questions restantes : ${current.quotaRestant}.") },
        )
    }

    editingCanal?.let { canal ->
        AlertDialog(
            onDismissRequest = { editingCanal = null },
            confirmButton = {
                Button(
                    onClick = {
                        editingCanal = null
                        scope.launch {
                            busy = true; message = null
                            viewModel.sendTestNotification(moduleId, canal)
                                .onFailure { message = advancedError(it) }
                            busy = false
                        }
                    },
                    enabled = !busy,
                ) { Text("Envoyer le test") }
            },
            dismissButton = { TextButton(onClick = { editingCanal = null }) { Text("Annuler") } },
            title = { Text("Envoyer un test $canal ?") },
            text = { Text("Un message de test sera transmis à ce canal.") },
        )
    }
}

@Composable
private fun ExternalChannelEditor(
    channel: ExternalChannel,
    busy: Boolean,
    onSave: (Boolean, Map<String, String>?) -> Unit,
    onTest: () -> Unit,
) {
    var first by remember { mutableStateOf("") }
    var second by remember { mutableStateOf("") }
    var clearing by remember { mutableStateOf(false) }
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
        // Stored coordinates are never shown back. The fields appear only for an unconfigured
        // channel or after the user asks to modify it.
        if (!channel.configuree || clearing) {
            // The bot token is masked for Telegram, and input is cut to 2,048 characters.
            OutlinedTextField(value = first, onValueChange = { first = it.take(2_048) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text(if (channel.canal == "telegram") "Jeton du bot" else "Adresse HTTPS") }, visualTransformation = if (channel.canal == "telegram") PasswordVisualTransformation() else VisualTransformation.None)
            // Here only the webhook secret is masked, and input is cut to 128 characters.
            OutlinedTextField(value = second, onValueChange = { second = it.take(128) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text(if (channel.canal == "telegram") "Identifiant du destinataire" else "Secret partagé") }, visualTransformation = if (channel.canal == "webhook") PasswordVisualTransformation() else VisualTransformation.None)
            Button(
                onClick = {
                    onSave(
                        true,
                        if (channel.canal == "telegram") mapOf("bot_token" to first.trim(), "chat_id" to second.trim())
                        else mapOf("url" to first.trim(), "secret" to second.trim()),
                    )
                    first = ""; second = ""; clearing = false
                },
                enabled = !busy && first.isNotBlank() && second.isNotBlank(),
            ) { Text("Enregistrer les coordonnées") }
        } else {
            OutlinedButton(onClick = { clearing = true }, enabled = !busy) { Text("Modifier les coordonnées") }
        }
    }
    // Email needs no coordinates, so it can always be toggled; other channels only once
    // configured. A null map changes the active state without touching coordinates.
    if (channel.canal == "email" || channel.configuree) {
        OutlinedButton(onClick = { onSave(!channel.active, null) }, enabled = !busy) {
            Text(if (channel.active) "Désactiver ce canal" else "Activer ce canal")
        }
    }
    if (channel.active) OutlinedButton(onClick = onTest, enabled = !busy) { Text("Tester ce canal") }
}

/**
 * Anything that is not a BackendApiException, or has a null or unknown code, gets the generic "not
 * confirmed, refresh" message.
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
