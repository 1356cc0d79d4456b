/*
 * Shows a module's scheduled-report and alert settings, with an on-demand activity analysis and
 * the reports already received. Opening the panel loads the preferences and notices from the view
 * model. Edits only change a local copy of the preferences until the save button sends it. A
 * shared busy flag disables the controls that check it while any request runs, and one message
 * slot shows the latest error or confirmation.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tn.smartplus.mvr.model.ActivityInsights
import tn.smartplus.mvr.model.ServiceNotices
import tn.smartplus.mvr.model.ServicePreferences
import tn.smartplus.mvr.viewmodel.MvrViewModel

// Rubrique des rapports programmés et des alertes : préférences, analyse
// d'activité et bilans reçus pour un module.
@Composable
internal fun ScheduledServicesPanel(
    viewModel: MvrViewModel,
    moduleId: String,
    aiEnabled: Boolean,
) {
    // The scope is tied to this composable, so requests launched from it are cancelled when the
    // panel leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and the whole settings block is hidden while it
    // is null.
    var preferences by remember { mutableStateOf<ServicePreferences?>(null) }
    var notices by remember { mutableStateOf<ServiceNotices?>(null) }
    var insights by remember { mutableStateOf<ActivityInsights?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // One flag serves all four kinds of request, so only one of them can be started from the
    // controls at a time.
    var busy by remember { mutableStateOf(false) }
    // Holds only the most recent text, so each new failure or confirmation replaces the previous
    // one.
    var message by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(
            onClick = {
                expanded = !expanded
                if (expanded) {
                    // Data is fetched on every opening, never on closing, so each reopen refreshes
                    // both preferences and the first page of notices.
                    busy = true
                    message = null
                    scope.launch {
                        try {
                            // Both requests run one after the other in the same coroutine; if both
                            // fail, the notices message overwrites the preferences one, and a
                            // failed load keeps whatever an earlier opening fetched.
                            viewModel.servicePreferences(moduleId).onSuccess {
                                preferences = it
                            }.onFailure {
                                message = "Préférences indisponibles. Réessayez."
                            }
                            viewModel.serviceNotices(moduleId).onSuccess {
                                notices = it
                            }.onFailure { message = "Rapports indisponibles. Réessayez." }
                        } finally {
                            // Runs even when the coroutine is cancelled or a call throws, so the
                            // controls are not left disabled.
                            busy = false
                        }
                    }
                }
            },
            enabled = !busy,
        ) {
            Text(
                if (expanded) "Masquer les rapports programmés" else
                    "Rapports programmés et alertes",
            )
        }
        if (expanded) {
            Text(
                "Les bilans sont déposés ici à l'heure choisie (Tunis). " +
                    "Consultez cette rubrique pour les lire.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Each edit replaces the state with a modified copy, which recomposes the panel with a
            // new current value; nothing reaches the view model until save.
            preferences?.let { current ->
                Text("Fréquence des bilans")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The left-hand strings are compared with the stored frequency; a stored value
                    // other than these three leaves every chip unselected.
                    listOf(
                        "off" to "Désactivés",
                        "daily" to "Quotidiens",
                        "weekly" to "Hebdomadaires",
                    ).forEach { (value, label) ->
                        FilterChip(
                            selected = current.frequence == value,
                            onClick = { preferences = current.copy(frequence = value) },
                            label = { Text(label) },
                            enabled = !busy,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Adding 23 modulo 24 steps back one hour without going negative, so 0 becomes
                    // 23.
                    OutlinedButton(
                        onClick = {
                            preferences = current.copy(heure = (current.heure + 23) % 24)
                        },
                        enabled = !busy,
                    ) { Text("−") }
                    Text(
                        "${current.heure} h — Tunis",
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    // Wraps forward the same way, so 23 becomes 0.
                    OutlinedButton(
                        onClick = {
                            preferences = current.copy(heure = (current.heure + 1) % 24)
                        },
                        enabled = !busy,
                    ) { Text("+") }
                }
                // The alert checkbox and its explanation appear only when analysis is enabled for
                // this screen.
                if (aiEnabled) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Checkbox(
                            checked = current.alertes,
                            onCheckedChange = {
                                preferences = current.copy(alertes = it)
                            },
                            enabled = !busy,
                        )
                        Text("Alertes sur l'activité inhabituelle")
                    }
                    Text(
                        "Analyse horaire des événements : séries d'échecs et " +
                            "hausse statistique des demandes. Aucune commande " +
                            "automatique.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = {
                        busy = true
                        message = null
                        scope.launch {
                            // Adding "try" keeps busy reset even if the save call throws.
                            try {
                                // Les alertes ne restent actives que si l'analyse est disponible.
                                val newPrefs = current.copy(
                                    alertes = aiEnabled && current.alertes,
                                )
                                // On success the preferences returned by the view model replace
                                // the local edits, so the shown values are the stored ones.
                                viewModel.saveServicePreferences(moduleId, newPrefs).onSuccess {
                                    preferences = it
                                    message = "Préférences enregistrées."
                                }.onFailure {
                                    // On failure the local edits stay on screen but are not
                                    // stored.
                                    message = "Enregistrement refusé. Fermez puis " +
                                        "rouvrez cette rubrique avant de réessayer."
                                }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text("Enregistrer les préférences") }
                // Shown only when the preferences carry a next-report time; the value is displayed
                // with its T separator replaced by a space and labelled UTC, while the hour picker
                // is labelled Tunis time.
                current.prochainRapport?.let {
                    Text(
                        "Prochain bilan : ${it.replace('T', ' ')} (UTC)",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (aiEnabled) {
                // Unlike opening and saving, this action does not clear the previous message
                // before starting.
                OutlinedButton(onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // A success replaces any earlier analysis; a failure keeps the last
                            // one on screen.
                            viewModel.activityInsights(moduleId)
                                .onSuccess { insights = it }
                                .onFailure { message = "Analyse indisponible." }
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy) { Text("Rechercher des alertes maintenant") }
            }
            // Remembered state outlives collapsing, so a previous analysis reappears when the
            // panel is reopened.
            insights?.let { insight ->
                Text(insight.methode)
                // Warns that the frequency comparison had too little history to work from.
                if (!insight.referenceSuffisante) {
                    Text(
                        "Historique de référence insuffisant pour comparer la " +
                            "fréquence.",
                    )
                }
                // An empty alert list gets an explicit line, so the section is never left with
                // only the method and warning.
                if (insight.alertes.isEmpty()) {
                    Text("Aucun seuil d'alerte dépassé sur cette période.")
                }
                insight.alertes.forEach { Text(it.message) }
                Text(insight.avertissement, style = MaterialTheme.typography.bodySmall)
            }
            Text("Bilans et alertes reçus", style = MaterialTheme.typography.titleSmall)
            // Nothing is listed until a notices request has succeeded.
            notices?.let { payload ->
                if (payload.items.isEmpty()) {
                    Text(
                        "Aucun bilan ni alerte reçu. Les bilans commencent après " +
                            "l'enregistrement de la programmation.",
                    )
                }
                payload.items.forEach { notice ->
                    HorizontalDivider()
                    // Each notice shows its title, its creation time reformatted as UTC, its
                    // message and a count per group type.
                    Text(notice.contenu.titre, style = MaterialTheme.typography.titleSmall)
                    Text(
                        notice.creeLe.replace('T', ' ') + " (UTC)",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(notice.contenu.message)
                    notice.contenu.groupes.forEach { group ->
                        Text(
                            "${group.type} : ${group.nombre}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Blank warnings are skipped to avoid empty text rows.
                    if (notice.contenu.avertissement.isNotBlank()) {
                        Text(notice.contenu.avertissement)
                    }
                }
                // The cursor from the current page loads the next older page, which replaces the
                // list instead of appending to it; reopening the panel goes back to the first
                // page.
                payload.nextBeforeId?.let { next ->
                    OutlinedButton(onClick = {
                        busy = true
                        scope.launch {
                            try {
                                viewModel.serviceNotices(moduleId, next).onSuccess {
                                    notices = it
                                }.onFailure { message = "Page indisponible." }
                            } finally {
                                busy = false
                            }
                        }
                    }, enabled = !busy) { Text("Plus anciens") }
                }
            }
            // Shown at the bottom of the expanded panel and hidden when collapsed, though the
            // value is kept.
            message?.let { Text(it) }
        }
    }
}
