/*
 * Shows a panel for one module. It can fetch a 24-hour activity report, export that period as a
 * CSV file through the system save dialog, and ask a read-only assistant a question that is typed
 * or dictated. It also embeds the scheduled and advanced service panels. A single `busy` flag
 * disables the action buttons while any request runs. `error` holds the last failure, which
 * `serviceErrorMessage` turns into a message. Export has two steps: the view model result is
 * parked in `exportContent`, then the save launcher's callback takes that text and writes it on
 * the IO dispatcher.
 */
package tn.smartplus.mvr.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tn.smartplus.mvr.model.ActivityReport
import tn.smartplus.mvr.model.AssistantAnswer
import tn.smartplus.mvr.network.BackendApiException
import tn.smartplus.mvr.viewmodel.MvrViewModel

@Composable
fun CloudServicesPanel(
    viewModel: MvrViewModel,
    moduleId: String,
    reportEnabled: Boolean,
    exportEnabled: Boolean,
    aiEnabled: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by the report, export and assistant actions, so only one request can run at a time.
    // It is reset in each `finally`, so it clears even when a request fails.
    var busy by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<ActivityReport?>(null) }
    var answer by remember { mutableStateOf<AssistantAnswer?>(null) }
    var question by remember { mutableStateOf("") }
    // Read when dictation starts and passed to `voiceIntent`.
    var voiceLanguage by rememberVoiceLanguage()
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the CSV text from the moment the export succeeds until the save dialog returns. While
    // it is non-null, the export button stays disabled.
    var exportContent by remember { mutableStateOf<String?>(null) }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    val saveDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        val content = exportContent
        exportContent = null
        if (uri == null || content == null) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // `openOutputStream` can return null. Throwing here sends that case to the
                    // catch below, which shows the same message as an IO failure.
                    val stream = context.contentResolver.openOutputStream(uri)
                        ?: throw IllegalStateException("Fichier inaccessible")
                    stream.bufferedWriter().use {
                        // UTF-8 byte order mark
                        it.write("\uFEFF")
                        it.write(content)
                    }
                }
                // This runs after `withContext` returns, so the state update happens back on the
                // composition scope rather than on the IO thread.
                exportMessage = "Historique complet de la période enregistré."
            } catch (e: Exception) {
                // By this point `exportContent` is already null, so a retry has to fetch the
                // export again.
                error = "Impossible d'enregistrer le fichier. Réessayez l'export."
            }
        }
    }
    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognition candidate is used. It is cut to 1,000 characters to match
            // the limit the text field enforces.
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.let { question = it.take(1_000) }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Activité et assistant", style = MaterialTheme.typography.titleMedium)
        Text("Période : dernières 24 heures", style = MaterialTheme.typography.bodySmall)
        if (reportEnabled) {
            // The previous report and error are cleared before the request, so a stale result
            // never shows next to a new failure.
            OutlinedButton(
                onClick = {
                    busy = true
                    error = null
                    report = null
                    scope.launch {
                        try {
                            viewModel.activityReport(moduleId)
                                .onSuccess { report = it }
                                .onFailure { error = serviceErrorMessage(it) }
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy
            ) { Text("Bilan des dernières 24 h") }
        }
        report?.let { generated ->
            Text(generated.message)
            // Backend type codes map to French labels, and any unknown code falls to the last
            // branch. For example, a group with type "other" and nombre 3 renders as "Autres
            // événements : 3".
            generated.groupes.forEach { group ->
                val label = when (group.type) {
                    "command_published" -> "Commandes envoyées"
                    "command_accepted" -> "Commandes acceptées par le module"
                    "command_expired" -> "Commandes expirées"
                    "command_requested" -> "Commandes demandées"
                    "command_rejected" -> "Commandes refusées"
                    "command_executed" -> "Exécutions signalées par le module"
                    "command_uncertain" -> "Résultats non confirmés"
                    else -> "Autres événements"
                }
                Text("$label : ${group.nombre}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (exportEnabled) {
            // Export stays disabled while a request runs and while a fetched file is still waiting
            // for the save dialog.
            OutlinedButton(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            viewModel.activityExport(moduleId).onSuccess {
                                exportContent = it.contenu
                                // The suggested file name is only a default in the dialog.
                                // `launch` throws `ActivityNotFoundException` when no app handles
                                // document creation. That case is caught below, where the parked
                                // content is discarded.
                                saveDocument.launch("Smartplus_activite_24h.csv")
                            }.onFailure { error = serviceErrorMessage(it) }
                        } catch (e: ActivityNotFoundException) {
                            exportContent = null
                            error = "Aucune application d'enregistrement disponible."
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && exportContent == null
            ) { Text("Exporter les dernières 24 h") }
        }
        exportMessage?.let { Text(it) }
        if (reportEnabled) {
            ScheduledServicesPanel(viewModel, moduleId, aiEnabled)
            // `key` resets the advanced panel's remembered state whenever `moduleId` changes. The
            // scheduled panel above is not wrapped this way.
            key(moduleId) {
                AdvancedServicesPanel(viewModel, moduleId, aiEnabled)
            }
        }
        if (aiEnabled) {
            Text("Assistant en lecture seule : aucune commande n'est exécutée.")
            OutlinedTextField(
                value = question,
                onValueChange = { if (it.length <= 1_000) question = it },
                label = { Text("سؤال عن الملف") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            )
            OutlinedButton(
                onClick = {
                    try {
                        // When the device has no speech recognizer, launching throws. The catch
                        // shows a message instead of crashing.
                        speechLauncher.launch(
                            voiceIntent(
                                voiceLanguage,
                                "احكي بالتونسي — Dictez votre question"
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        error = "La dictée vocale n'est pas disponible sur ce téléphone."
                    }
                },
                enabled = !busy
            ) { Text("تحدث فقط") }
            // The question is sent as typed. The button only requires that the question is not
            // blank.
            Button(
                onClick = {
                    busy = true
                    error = null
                    answer = null
                    scope.launch {
                        try {
                            viewModel.assistantAnswer(moduleId, question)
                                .onSuccess { answer = it }
                                .onFailure { error = serviceErrorMessage(it) }
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy && question.isNotBlank()
            ) { Text("Demander à l'assistant") }

            answer?.let { generated ->
                Text(generated.reponse)
                Text(generated.avertissement, style = MaterialTheme.typography.bodySmall)
                // Nothing is shown when the server returns no quota.
                generated.quotaRestant?.let {
                    Text("Questions restantes aujourd'hui : $it", style = MaterialTheme.typography.bodySmall)
                }
                if (generated.echantillonLimite) {
                    // This is shown whenever `echantillonLimite` is set. The figure of 100 is
                    // fixed text, not read from the answer.
                    Text("Réponse limitée aux 100 événements les plus récents.")
                }
                if (generated.sources.isNotEmpty()) {
                    // `joinToString` with no arguments separates the source identifiers with ", ".
                    Text("Événements sources : ${generated.sources.joinToString()}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // This shows whichever failure was set last by any action, the save callback or dictation.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Turns a failed `Result` into a user message. A `BackendApiException` is matched on its status
 * code: for example, 429 gives the quota text and 500 falls to the generic retry text.
 */
private fun serviceErrorMessage(exception: Throwable): String {
    if (exception is BackendApiException) {
        return when (exception.statusCode) {
            404, 405 -> "Ce service n'est pas disponible sur le serveur actuel."
            403 -> "Votre compte ne permet pas cette fonction."
            429 -> "Quota de l'assistant atteint. Réessayez demain."
            503 -> "Service indisponible ou non activé. Le bilan reste accessible."
            else -> "Impossible de charger ce service. Réessayez."
        }
    }
    // Any other throwable, such as a network failure, gets one shared connection message.
    return "Connexion interrompue ou sélection modifiée. Réessayez."
}
