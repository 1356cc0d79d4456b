/*
 * Renders a scrollable diagnostic screen whose content depends on whether the view model's active
 * transport is the cloud API or the local access point. All view model state flows are collected
 * at the top, so any change recomposes the screen. The screen then builds one of two views. The
 * API view has a cloud card (health, account, subscription, offers, active cloud module, last
 * error) and an optional command-tracking card. The local view has one card built from the device
 * status fields. A single remembered showDialog flag, raised by the history button after it asks
 * the view model to load history, shows a dialog listing cloudHistory. MetricItem draws every
 * label/value row and turns the value red when its isOk argument is false.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.commandProofLabel
import tn.smartplus.mvr.model.displayPrice
import tn.smartplus.mvr.ui.theme.StopRed
import tn.smartplus.mvr.ui.theme.TealPrimary
import tn.smartplus.mvr.viewmodel.MvrViewModel

/**
 * Composes the diagnostic screen for the given view model. It only reads state and forwards button
 * taps to view model calls (refresh, loadCloudHistory, retryPendingCloudCommand, readClock). It
 * keeps no data of its own beyond the dialog visibility flag.
 */
@Composable
fun DiagnosticScreen(viewModel: MvrViewModel) {
    // Every flow is collected unconditionally, even those used by only one branch, so the set and
    // order of composable calls before the branch never changes between recompositions.
    val status by viewModel.status.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val isBusy by viewModel.isBusy.collectAsState()
    val clockTime by viewModel.clockTime.collectAsState()
    val activeModule by viewModel.activeModule.collectAsState()
    val activeTransport by viewModel.activeTransport.collectAsState()
    val currentClient by viewModel.currentClient.collectAsState()
    val isBackendHealthy by viewModel.isBackendHealthy.collectAsState()
    val activeCloudModule by viewModel.activeCloudModule.collectAsState()
    val cloudOffers by viewModel.cloudOffers.collectAsState()
    val cloudSubscription by viewModel.cloudSubscription.collectAsState()
    val cloudHistory by viewModel.cloudHistory.collectAsState()
    val lastCommandProof by viewModel.lastCommandProof.collectAsState()
    val lastCommandMessage by viewModel.lastCommandMessage.collectAsState()
    val trackedCommand by viewModel.trackedCommand.collectAsState()
    val lastDiagnosticError by viewModel.lastDiagnosticError.collectAsState()

    // Held with remember, so the flag survives recomposition but is reset to false when this
    // composable leaves the composition.
    var showDialog by remember { mutableStateOf(false) }

    val scrollState = rememberScrollState()
    // The only switch between the cloud layout and the local access point layout. Any transport
    // other than API takes the local branch.
    val isApi = activeTransport == ActiveTransport.API

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The cloud branch shows the account/module card, then the command card only when there is
        // something to track.
        if (isApi) {
            // Cloud Diagnostic Metrics
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Cloud,
                            contentDescription = null,
                            tint = TealPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Diagnostic Cloud & Compte (API)",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(14.dp))

                    // Green/red follows the backend health flag directly. The text and the colour
                    // always agree here.
                    MetricItem("Santé API", if (isBackendHealthy) "Opérationnel" else "Indisponible", isBackendHealthy)
                    // Always appends "..." after at most 16 characters. A 10-character id is shown
                    // whole, followed by "...".
                    MetricItem("Installation ID", viewModel.installationId.take(16) + "...", true)
                    // A client with a blank name shows "Connecté". With no client the elvis
                    // fallback gives "Non connecté". The colour follows whether a client object
                    // exists.
                    MetricItem("Compte Client", currentClient?.nom?.let { if (it.isBlank()) "Connecté" else it } ?: "Non connecté", currentClient != null)
                    // emailVerifie is compared to true, so a missing client or a null flag both
                    // read "Non" in error colour.
                    MetricItem("Email vérifié", if (currentClient?.emailVerifie == true) "Oui" else "Non", currentClient?.emailVerifie == true)
                    // With no subscription these two rows fall back to the basic plan wording and
                    // stay in the normal colour.
                    MetricItem("Offre active", cloudSubscription?.offre?.nom ?: "BASIC (Standard)", true)
                    MetricItem("Source droits", cloudSubscription?.source ?: "basic", true)
                    
                    // One plain text line per offer, in list order. An empty list adds nothing.
                    cloudOffers.forEach { offer ->
                        Text(
                            text = "${offer.nom} : ${offer.displayPrice()} · historique ${offer.historiqueJours} jours",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A missing subscription or offer yields an empty map, so every function
                    // lookup below is false and the services panel is skipped.
                    val fonctions = cloudSubscription?.offre?.fonctions ?: emptyMap()
                    // The panel appears only for a module whose droit is exactly "proprietaire"
                    // and when at least one of the three function flags is true. For example,
                    // fonctions {"rapports": true} shows the panel with only reports enabled. The
                    // key block restarts the panel's remembered state whenever the module id,
                    // client id, service epoch or service selection differs at recomposition.
                    activeCloudModule?.takeIf { it.droit == "proprietaire" && listOf("rapports", "audit_export", "ia").any { key -> fonctions[key] == true } }?.let { module ->
                        key(module.id, currentClient?.id, viewModel.cloudServiceEpoch, viewModel.cloudServiceSelection) {
                            // Each flag is passed as an explicit equality to true, so absent keys
                            // or non-boolean values disable that service.
                            CloudServicesPanel(viewModel, module.id, fonctions["rapports"] == true, fonctions["audit_export"] == true, fonctions["ia"] == true)
                        }
                    }
                    MetricItem("Module Cloud actif", activeCloudModule?.nom ?: "Aucun", activeCloudModule != null)
                    MetricItem("ID Module Cloud", activeCloudModule?.id ?: "—", true)
                    MetricItem("Droit utilisateur", activeCloudModule?.droit ?: "—", true)
                    // Availability is coloured OK only when the module reports isOnline as true.
                    // No module gives "inconnue" in error colour.
                    MetricItem("Disponibilité Cloud", activeCloudModule?.disponibilite ?: "inconnue", activeCloudModule?.isOnline == true)

                    // The error box is drawn only while the view model holds a non-null diagnostic
                    // error. It adds a 10 dp gap before it.
                    lastDiagnosticError?.let { err ->
                        Spacer(modifier = Modifier.height(10.dp))
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f)
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Text(
                                    text = "Dernier diagnostic d'erreur :",
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = err,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    fontSize = 11.sp,
                                    lineHeight = 14.sp
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both buttons share the busy flag, so no second request can be started
                        // from here while one is running.
                        OutlinedButton(
                            onClick = { viewModel.refresh() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !isBusy,
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Actualiser")
                        }
                        // The history load is started and the dialog opens at once. The dialog
                        // shows whatever cloudHistory currently holds and updates when the flow
                        // emits the loaded list. The button is disabled without an active cloud
                        // module, so the inner let always finds one when tapped.
                        Button(
                            onClick = {
                                activeCloudModule?.let { viewModel.loadCloudHistory(it.id) }
                                showDialog = true 
                            },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !isBusy && activeCloudModule != null,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
                        ) {
                            Text("Historique", textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // Command Tracking
            if (lastCommandProof.isNotBlank() || lastCommandMessage.isNotBlank() || trackedCommand != null) {
                // Shown only when a proof text, a message or a tracked command is present. With
                // all three empty the cloud branch has just the card above.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // Delegated state properties cannot be smart cast, so they are copied into
                        // locals that the rest of this block reads consistently.
                        val command = trackedCommand
                        val proof = lastCommandProof
                        val message = lastCommandMessage
                        // The tracked command's status wins. Without a command, the proof text "En
                        // cours d'envoi" maps to "en_cours". Anything else gives an empty status,
                        // which hides the badge and affects the publication row below.
                        val commandStatus = command?.statut ?: if (proof == "En cours d'envoi") "en_cours" else ""

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Détails de la dernière commande",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // The badge shows the raw status string, tinted by the two matching
                            // when blocks.
                            if (commandStatus.isNotBlank()) {
                                // Statuses are grouped as pending (blue), done (green), failed
                                // (red) and uncertain (orange). Unlisted values such as "en_cours"
                                // fall to grey. This block and the next must list the same groups
                                // so background and text colours stay paired.
                                val containerColor = when (commandStatus) {
                                    "demandee", "acceptee", "publiee" -> Color(0xFF0288D1).copy(alpha = 0.2f)
                                    "confirmee_physiquement", "executee" -> Color(0xFF2E7D32).copy(alpha = 0.2f)
                                    "erreur", "expiree", "refusee" -> StopRed.copy(alpha = 0.2f)
                                    "incertaine" -> Color(0xFFF57C00).copy(alpha = 0.2f)
                                    else -> Color.Gray.copy(alpha = 0.2f)
                                }
                                // Text colour for each group is a darker shade of the background
                                // above. The grey case uses the theme's onSurface colour instead.
                                val contentColor = when (commandStatus) {
                                    "demandee", "acceptee", "publiee" -> Color(0xFF01579B)
                                    "confirmee_physiquement", "executee" -> Color(0xFF1B5E20)
                                    "erreur", "expiree", "refusee" -> Color(0xFFB71C1C)
                                    "incertaine" -> Color(0xFFE65100)
                                    else -> MaterialTheme.colorScheme.onSurface
                                }
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = containerColor
                                ) {
                                    Text(
                                        text = commandStatus,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                        color = contentColor,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        // The id and action rows appear only when a tracked command exists. The id
                        // is truncated like the installation id.
                        command?.let {
                            MetricItem("ID Commande", it.commandeId.take(16) + "...", true)
                            // A null arguments value becomes an empty string, leaving a trailing
                            // space after the action.
                            MetricItem("Action", "${it.action} ${it.arguments ?: ""}", true)
                        }
                        // Publication counts as confirmed when a publish timestamp exists or the
                        // status is one of the four listed. For example, status "executee" with no
                        // timestamp shows "Confirmée (OK)", while "en_cours" shows "En attente" in
                        // error colour.
                        val publishedAt = command?.publieeLe
                        val publishConfirmed = publishedAt != null || commandStatus in listOf("publiee", "incertaine", "executee", "confirmee_physiquement")
                        MetricItem(
                            "Publication MQTT",
                            if (publishConfirmed) "Confirmée (${publishedAt ?: "OK"})" else "En attente",
                            publishConfirmed
                        )

                        // No-proof holds in three cases. The first is an "incertaine" command
                        // whose error code or message mentions NO_PROOF_V88, or that has a publish
                        // timestamp. The second is a proof text of "non_confirmee". The third is
                        // an "incertaine" command whose proof text is also "incertaine". For
                        // example, status "incertaine" with publieeLe set is no-proof even without
                        // an error code.
                        val isNoProof =
                            (command?.statut == "incertaine" && (command?.erreurCode == "NO_PROOF_V88" || command?.message?.contains("NO_PROOF_V88", ignoreCase = true) == true || command?.publieeLe != null)) ||
                            proof == "non_confirmee" ||
                            (command?.statut == "incertaine" && proof == "incertaine")
                        // commandProofLabel chooses the text from the proof, status and no-proof
                        // flag. The value is coloured OK only when it is not no-proof and the
                        // proof text is not "incertaine".
                        MetricItem(
                            "Preuve d'exécution",
                            commandProofLabel(proof, command?.statut, isNoProof),
                            !isNoProof && proof != "incertaine"
                        )

                        // Shown only for a non-blank error code and always in error colour.
                        command?.erreurCode?.takeIf { it.isNotBlank() }?.let { errorCode ->
                            MetricItem("Code d'erreur", errorCode, false)
                        }

                        // The free-text message is shown below the metrics whenever it is
                        // non-blank, whether or not a command is tracked.
                        if (message.isNotBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                "Message : $message",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }

                        // This test is narrower than publishConfirmed: only a timestamp or the
                        // exact status "publiee" counts as published here.
                        val isPublished = publishedAt != null || commandStatus == "publiee"
                        // Retry is offered only for an uncertain proof on a command not yet seen
                        // as published. For example, proof "incertaine" with status "incertaine"
                        // and no timestamp shows the button, while status "publiee" hides it.
                        if (proof == "incertaine" && !isPublished) {
                            Spacer(modifier = Modifier.height(8.dp))
                            OutlinedButton(
                                onClick = { viewModel.retryPendingCloudCommand() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isBusy,
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text("Rejouer la commande")
                            }
                        }
                    }
                }
            }
        } else {
            // Local AP Diagnostic Metrics
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // The local branch reads every flag from the device status with "== 1". A null
                // status therefore shows each of these rows in its negative wording and in error
                // colour.
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Analytics,
                            contentDescription = null,
                            tint = TealPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Métriques système locales (AP)",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(14.dp))

                    // The wifi, mqtt, clock and fs rows take their text and colour from the same
                    // "== 1" test, so the two always match.
                    MetricItem("Statut Wi-Fi", if (status?.wifi == 1) "Connecté" else "Déconnecté", status?.wifi == 1)
                    MetricItem("Broker MQTT", if (status?.mqtt == 1) "En ligne (Connecté)" else "Hors ligne", status?.mqtt == 1)
                    MetricItem("Horloge NTP", if (status?.clock == 1) "Synchronisée" else "Non synchronisée", status?.clock == 1)
                    MetricItem("Système de fichiers SPIFFS", if (status?.fs == 1) "Opérationnel" else "Erreur FS", status?.fs == 1)
                    // Unlike the rows above, OK here needs an explicit 0. With a null status these
                    // two rows read "Non"/"Aucune" but use the error colour.
                    MetricItem("Sauvegarde flash en attente", if (status?.dirty == 1) "Oui (temporisée)" else "Non", status?.dirty == 0)
                    MetricItem("Erreur persistance", if (status?.persistError == 1) "Erreur !" else "Aucune", status?.persistError == 0)
                    // A missing status shows 0 for both heap figures. These rows are never
                    // coloured as errors.
                    MetricItem("Mémoire RAM libre (Heap)", "${status?.heap ?: 0} octets", true)
                    MetricItem("Minimum RAM observé (Min heap)", "${status?.minHeap ?: 0} octets", true)
                    MetricItem("Commandes acceptées", "${status?.accepted ?: 0}", true)
                    // The rejected count defaults to 0L, so the row is OK only when nothing was
                    // rejected or no status is known.
                    MetricItem("Commandes rejetées", "${status?.rejected ?: 0}", (status?.rejected ?: 0L) == 0L)
                    // A blank or missing last result is shown as a dash.
                    MetricItem("Dernier résultat (last)", status?.last?.takeIf { it.isNotBlank() } ?: "—", true)
                    MetricItem("Module actif", activeModule?.name ?: "Aucun", true)
                    MetricItem("Installation ID", viewModel.installationId.take(16) + "...", true)

                    Spacer(modifier = Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            onClick = { viewModel.refresh() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !isBusy,
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text("Actualiser")
                        }
                        // Reading the clock also requires the online flag, unlike Actualiser,
                        // which only waits for the busy flag to clear.
                        Button(
                            onClick = { viewModel.readClock() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !isBusy && isOnline,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = TealPrimary)
                        ) {
                            Text("Lire l'heure")
                        }
                    }

                    // The clock line appears once the view model has stored a time and stays until
                    // that value is cleared.
                    if (clockTime != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "Heure du module : $clockTime",
                            color = TealPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed outside the scrolling Column, so it overlays the screen in either
    // branch. It can open only from the cloud history button.
    if (showDialog) {
        // Both the dismiss request and the Fermer button clear the flag. Nothing else closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(onClick = { showDialog = false }) {
                    Text("Fermer")
                }
            },
            title = { Text("Historique Cloud (${cloudHistory.size} événements)") },
            text = {
                Column(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // The title still counts zero events while the list is empty or still loading.
                    if (cloudHistory.isEmpty()) {
                        Text("Aucun événement dans l'historique.", color = Color.Gray)
                    } else {
                        // One card per event in list order. The dialog body scrolls once the list
                        // grows past 400 dp.
                        cloudHistory.forEach { evt ->
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                            ) {
                                Column(modifier = Modifier.padding(8.dp)) {
                                    Text("${evt.typeEvenement} (${evt.canal})", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                    // A null event date is shown as a dash. The actor type is
                                    // printed as is.
                                    Text("Date : ${evt.dateEvenement ?: "—"} · Acteur : ${evt.acteurType}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Draws one label/value row followed by a divider. The label sits left in the variant colour and
 * the value sits right in bold. isOk only switches the value between onSurface and the theme error
 * colour.
 */
@Composable
private fun MetricItem(label: String, value: String, isOk: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Text(
            text = value,
            color = if (isOk) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
    // The divider is drawn after every row, including the last one of a card.
    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
}
