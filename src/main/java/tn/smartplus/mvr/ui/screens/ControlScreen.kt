/*
 * Renders the command tab: a target picker, two output toggles, a stop-all button, a refresh
 * button, a card for the last cloud command, a timer on the local path, and a voice panel.
 * ControlScreen reads the view model's flows and derives canSend from busy state, transport and
 * target; canSend gates every command button. The toggles choose between stop and activate from
 * the last status read. A lifecycle observer starts and stops polling with resume and pause, and a
 * LaunchedEffect turns each message into a snackbar. The voice panel captures a
 * CommandTrackingContext before starting speech recognition, then hands the transcript to
 * executeDirectVoiceAction along with the view model's validity check, preview and confirm calls.
 */
package tn.smartplus.mvr.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.canUseVoiceControl
import tn.smartplus.mvr.model.commandProofLabel
import tn.smartplus.mvr.model.executeDirectVoiceAction
import tn.smartplus.mvr.network.SessionState
import tn.smartplus.mvr.ui.theme.StopRed
import tn.smartplus.mvr.ui.theme.StopRedBg
import tn.smartplus.mvr.ui.theme.TealPrimary
import tn.smartplus.mvr.viewmodel.CommandTrackingContext
import tn.smartplus.mvr.viewmodel.MvrViewModel

/**
 * The "Commande" tab: pick a target, switch its two outputs, stop both, read the state again, run a
 * timer on the local path, and dictate a command where the offer allows it. Every command goes
 * through the view model, which routes it on the active transport.
 */
@Composable
fun ControlScreen(viewModel: MvrViewModel) {
    // All displayed state is read from view-model flows. Apart from the snackbar host, the screen
    // keeps no state of its own.
    val isBusy by viewModel.isBusy.collectAsState()
    val message by viewModel.message.collectAsState()
    val activeModule by viewModel.activeModule.collectAsState()
    val activeCloudModule by viewModel.activeCloudModule.collectAsState()
    val activeTransport by viewModel.activeTransport.collectAsState()
    val status by viewModel.status.collectAsState()
    val localStatusError by viewModel.localStatusError.collectAsState()
    val trackedCommand by viewModel.trackedCommand.collectAsState()
    val lastCommandProof by viewModel.lastCommandProof.collectAsState()
    val lastCommandMessage by viewModel.lastCommandMessage.collectAsState()
    val cloudSubscription by viewModel.cloudSubscription.collectAsState()
    val sessionState by viewModel.sessionState.collectAsState()

    // MainActivity's Scaffold has no snackbar host, so the screen brings its own. The message is
    // cleared once its snackbar is gone.
    val snackbar = remember { SnackbarHostState() }
    // Keyed on message, so each new value restarts the effect. A null message shows nothing.
    LaunchedEffect(message) {
        message?.let {
            showControlMessage(snackbar, it)
            viewModel.clearMessage()
        }
    }

    // Polling runs while the screen is resumed; leaving the screen removes the observer and stops it.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only resume and pause matter here. Each resume calls startPolling again after
                // the pause that preceded it.
                Lifecycle.Event.ON_RESUME -> viewModel.startPolling()
                Lifecycle.Event.ON_PAUSE -> viewModel.stopPolling()
                else -> {}
            }
        }
        // A newly added observer is brought up to the lifecycle's current state, so on an already
        // resumed screen ON_RESUME arrives at once and polling starts without waiting for the next
        // resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's last expression is its dispose result, built from the same owner, observer
        // and view model.
        ControlScreenDisposable(lifecycleOwner, observer, viewModel)
    }

    // A command needs a transport and a target on it; a cloud target also needs the right to command.
    val canSend = !isBusy && activeCloudModule?.canCommand != false && when (activeTransport) {
        // activeCloudModule?.canCommand != false lets a null module or a null flag through; only
        // an explicit false blocks. Example: LOCAL transport with a local module, no cloud module
        // and not busy gives true. OFFLINE always gives false.
        ActiveTransport.API -> activeCloudModule != null
        ActiveTransport.LOCAL -> activeModule != null
        ActiveTransport.OFFLINE -> false
    }
    // Only a value of 1 counts as on. A null status or any other value shows the activate action,
    // so before any status read a tap sends activate.
    val output1On = status?.r1 == 1
    val output2On = status?.r2 == 1

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TargetPicker(viewModel)

            Text(
                text = "Transport : ${activeTransport.label}",
                color = if (activeTransport == ActiveTransport.OFFLINE) StopRed else TealPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Without a transport, the failed read of the local profile says why.
            if (activeTransport == ActiveTransport.OFFLINE) {
                localStatusError?.let { Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each toggle sends the opposite of the last known status: on calls stopOutput,
                // off calls activateOutput. The label switches the same way.
                Button(
                    onClick = { if (output1On) viewModel.stopOutput(1) else viewModel.activateOutput(1) },
                    modifier = Modifier.weight(1f).height(56.dp),
                    enabled = canSend,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
                    content = if (output1On) stopUpContent else activateUpContent
                )
                Button(
                    onClick = { if (output2On) viewModel.stopOutput(2) else viewModel.activateOutput(2) },
                    modifier = Modifier.weight(1f).height(56.dp),
                    enabled = canSend,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
                    content = if (output2On) stopDownContent else activateDownContent
                )
            }

            // Stop-all uses the same canSend gate as the toggles, so it is disabled offline, while
            // busy, and without a target.
            Button(
                onClick = { viewModel.stopAllOutputs() },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = canSend,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StopRed),
                content = stopBothContent
            )

            // Refresh needs only not-busy, so it stays usable offline and with no target selected.
            OutlinedButton(
                onClick = { viewModel.refresh() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy,
                shape = RoundedCornerShape(12.dp),
                content = refreshStateContent
            )

            // The last cloud command, as trackCommand updates it.
            if (trackedCommand != null || lastCommandProof.isNotBlank()) {
                // Copied to a local value so the alert and the status line read the same snapshot.
                val command = trackedCommand
                // The card shows when there is a tracked command or a proof text left. With no
                // command, statut is null and the colours depend on the proof alone.
                val alert = commandAlertUi(command?.statut, lastCommandProof)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = alert.bgColor
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(imageVector = alert.icon, contentDescription = null, tint = alert.textColor)
                            Spacer(Modifier.width(8.dp))
                            Text(text = alert.title, color = alert.textColor, fontWeight = FontWeight.Bold)
                        }
                        // The raw status string is shown as received, with no translation.
                        command?.let { Text(text = "Statut : ${it.statut}", color = alert.textColor, fontSize = 13.sp) }
                        // The message line appears only when it is not blank; the card can
                        // therefore show just the title and status.
                        if (lastCommandMessage.isNotBlank()) {
                            Text(text = lastCommandMessage, color = alert.textColor, fontSize = 13.sp)
                        }
                    }
                }
            }

            // The timer exists only on LOCAL. On API an info card takes its place, and OFFLINE
            // shows nothing here.
            when (activeTransport) {
                ActiveTransport.LOCAL -> LocalTimer(viewModel, canSend)
                ActiveTransport.API -> Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    content = cloudTimerInfoText
                )
                ActiveTransport.OFFLINE -> {}
            }

            // Voice needs a cloud target. canUseVoiceControl also weighs the subscription and
            // whether the session is AUTHENTICATED.
            activeCloudModule?.let { module ->
                if (canUseVoiceControl(module, cloudSubscription, sessionState == SessionState.AUTHENTICATED)) {
                    VoiceCommandPanel(viewModel, module.id)
                }
            }
        }
        // The host is aligned to the bottom of the Box, drawn over the scrolling column.
        SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** Cloud modules first, then the local profiles (with the owned cloud modules that have none). */
@Composable
private fun TargetPicker(viewModel: MvrViewModel) {
    val cloudModules by viewModel.cloudModules.collectAsState()
    val localModules by viewModel.localModules.collectAsState()
    val activeModule by viewModel.activeModule.collectAsState()
    val activeCloudModule by viewModel.activeCloudModule.collectAsState()
    var open by remember { mutableStateOf(false) }

    // Label priority: a cloud target, shown as name and id, then a local profile name, then a
    // prompt. When both kinds are selected, the cloud one is shown.
    val targetLabel = activeCloudModule?.let { "${it.nom} (#${it.id})" }
        ?: activeModule?.name
        ?: "Choisir une cible"
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Cible : $targetLabel") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Headers and empty notes are disabled items, so they appear in the menu but cannot be
            // picked.
            if (cloudModules.isEmpty() && localModules.isEmpty()) {
                DropdownMenuItem(text = noTargetText, onClick = {}, enabled = false)
            } else {
                if (cloudModules.isNotEmpty()) {
                    DropdownMenuItem(text = cloudModulesHeader, onClick = {}, enabled = false)
                    cloudModules.forEach { module ->
                        DropdownMenuItem(
                            text = { Text("${module.nom} (#${module.id})") },
                            onClick = {
                                viewModel.selectCloudModule(module)
                                open = false
                            }
                        )
                    }
                }
                // Once any target exists, the local header is always shown, followed by a note
                // when the local list is empty.
                DropdownMenuItem(text = localProfilesHeader, onClick = {}, enabled = false)
                if (localModules.isEmpty()) {
                    DropdownMenuItem(text = noLocalProfileText, onClick = {}, enabled = false)
                }
                // Picking an entry tells the view model and then closes the menu. The button label
                // updates through the collected flows.
                localModules.forEach { module ->
                    DropdownMenuItem(
                        text = { Text(module.name) },
                        onClick = {
                            viewModel.selectLocalModule(module)
                            open = false
                        }
                    )
                }
            }
        }
    }
}

/** The local path only: an output on for, or on after, a number of seconds. */
@Composable
private fun LocalTimer(viewModel: MvrViewModel, canSend: Boolean) {
    val activeModule by viewModel.activeModule.collectAsState()
    // delayed selects the mode: false runs the output for the duration, true switches it on after
    // the duration. output is 1 or 2.
    var delayed by remember { mutableStateOf(false) }
    var output by remember { mutableStateOf(1) }
    var duration by remember { mutableStateOf("") }
    // The view model refuses a value outside 1..604800 with its own message and sends nothing.
    val seconds = duration.toLongOrNull() ?: 0L

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !delayed, onClick = { delayed = false }, label = activateForLabel)
            FilterChip(selected = delayed, onClick = { delayed = true }, label = activateInLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chip labels come from the local profile's output names. With no profile they are
            // empty strings.
            FilterChip(selected = output == 1, onClick = { output = 1 }, label = { Text(activeModule?.output1Name.orEmpty()) })
            FilterChip(selected = output == 2, onClick = { output = 2 }, label = { Text(activeModule?.output2Name.orEmpty()) })
        }
        // Input keeps digits only, at most 7 of them, so the largest value is 9999999; '12a3'
        // becomes '123'. isError flags a non-empty value outside 1..604800, such as 0 or 700000,
        // but does not disable the button.
        OutlinedTextField(
            value = duration,
            onValueChange = { value -> duration = value.filter { it.isDigit() }.take(7) },
            label = durationSecondsLabel,
            isError = duration.isNotEmpty() && seconds !in 1L..604_800L,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        // The button is gated only by canSend. It sends whatever seconds holds, including 0 for an
        // empty field.
        Button(
            onClick = {
                if (delayed) viewModel.activateOutputIn(output, seconds) else viewModel.activateOutputFor(output, seconds)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSend,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TealPrimary),
            content = startTimerContent
        )
    }
}

/**
 * Dictation, then the assistant's preview and confirmation of the action. The target is captured
 * when dictation starts; a change of account, session or selection meanwhile fails the request.
 */
@Composable
private fun VoiceCommandPanel(viewModel: MvrViewModel, moduleId: String) {
    // The voice language holder is read when the intent is built and changed by the selector.
    val voiceLanguage = rememberVoiceLanguage()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // result is keyed on moduleId, so switching targets clears the last voice result. busy and
    // trackingContext are not keyed.
    var result by remember(moduleId) { mutableStateOf<String?>(null) }
    var trackingContext by remember { mutableStateOf<CommandTrackingContext?>(null) }

    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val tracking = trackingContext ?: return@rememberLauncherForActivityResult
        // Only RESULT_OK with a non-blank first transcript goes on. A cancel, missing data, or a
        // blank text returns without touching busy or result.
        val demande = if (activityResult.resultCode == Activity.RESULT_OK) {
            activityResult.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } else null
        if (demande.isNullOrBlank()) return@rememberLauncherForActivityResult
        busy = true
        result = null
        scope.launch {
            try {
                // The transcript is capped at 1000 characters. The outcome picks the text shown: a
                // schedule summary if present, else the command message, else a generic note. On
                // failure, advancedError supplies it.
                executeDirectVoiceAction(
                    tracking.moduleId,
                    demande.take(1_000),
                    { viewModel.isTrackingContextValid(tracking) },
                    { id, text -> viewModel.previewAction(id, text) },
                    { id, propositionId -> viewModel.confirmAction(id, propositionId) }
                )
                    .onSuccess { confirmation ->
                        result = confirmation.automatisme?.let { "Programmation enregistrée : ${it.resume}" }
                            ?: confirmation.commande?.let { "Commande vocale : ${it.message}" }
                            ?: "Demande enregistrée."
                    }
                    .onFailure { result = advancedError(it) }
            } finally {
                // busy is cleared whatever the outcome, which re-enables the dictation button.
                busy = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        VoiceLanguageSelector(voiceLanguage.value) { voiceLanguage.value = it }
        // With no signed-in client, the press does nothing. commandId is empty because no command
        // exists yet. The two epochs are snapshots taken now, and the validity check later
        // receives them.
        OutlinedButton(
            onClick = {
                val accountId = viewModel.currentClient.value?.id ?: return@OutlinedButton
                trackingContext = CommandTrackingContext(
                    commandId = "",
                    moduleId = moduleId,
                    accountId = accountId,
                    backendEpoch = viewModel.backendClient.currentEpoch,
                    selectionEpoch = viewModel.cloudServiceSelection
                )
                try {
                    // ActivityNotFoundException means no app handles the recognition intent. The
                    // context stays set, but no result callback will follow.
                    speechLauncher.launch(voiceIntent(voiceLanguage.value, "Dictez votre commande"))
                } catch (e: ActivityNotFoundException) {
                    result = "La dictée vocale n'est pas disponible sur ce téléphone."
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp)
        ) {
            Icon(imageVector = Icons.Default.Mic, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Commande vocale")
        }
        // Holds the last voice outcome or error until the next dictation or a change of target.
        result?.let { Text(text = it, fontSize = 13.sp) }
    }
}

/** Colours and icon by status group, as Diagnostic groups them; the title is the proof label. */
private fun commandAlertUi(statut: String?, proof: String): CommandAlertUi {
    // The title always comes from commandProofLabel. The cases are tested in order, so a statut of
    // executee wins even when the proof is incertaine.
    val title = commandProofLabel(proof, statut)
    return when {
        statut == "executee" || statut == "confirmee_physiquement" ->
            CommandAlertUi(Color(0xFFE8F5E9), Color(0xFF1B5E20), Icons.Default.CheckCircle, title)
        // A null statut with proof 'aucune' counts as a failure. Any other null statut falls
        // through to the warning check or the blue pending look. Example: statut null with proof
        // 'incertaine' gives the orange warning.
        statut == "erreur" || statut == "expiree" || statut == "refusee" || (statut == null && proof == "aucune") ->
            CommandAlertUi(StopRedBg, Color(0xFFB71C1C), Icons.Default.Error, title)
        statut == "incertaine" || proof == "incertaine" ->
            CommandAlertUi(Color(0xFFFFF3E0), Color(0xFFE65100), Icons.Default.Warning, title)
        else -> CommandAlertUi(Color(0xFFE1F5FE), Color(0xFF01579B), Icons.Default.Schedule, title)
    }
}
