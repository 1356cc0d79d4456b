/*
 * Shows the planning tab for the active cloud module: a title, then either a French notice
 * explaining why nothing can be managed, or the scheduled and advanced service panels. The checks
 * run in order: no module selected, then the user is not the owner, then the subscription's offer
 * lacks the "rapports" function. Only the first failing check shows its notice. The panels sit
 * inside a key block, so their remembered state is thrown away and rebuilt whenever the module,
 * the client, or the view model's service epoch or selection changes.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tn.smartplus.mvr.viewmodel.MvrViewModel

/**
 * Scheduled services and programmed actions of the selected cloud module, behind the same gate and
 * key as Diagnostic's CloudServicesPanel: owner right and the subscription's "rapports" function.
 */
@Composable
fun PlanningScreen(viewModel: MvrViewModel) {
    val activeCloudModule by viewModel.activeCloudModule.collectAsState()
    val cloudSubscription by viewModel.cloudSubscription.collectAsState()
    val currentClient by viewModel.currentClient.collectAsState()
    // A missing subscription or offer gives an empty map, so the "rapports" check fails and the
    // notice names "BASIC" when no offer name is known.
    val fonctions = cloudSubscription?.offre?.fonctions ?: emptyMap()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Planning", style = MaterialTheme.typography.titleLarge)
        // Copied into a local val so the when branches can smart-cast it to non-null.
        val module = activeCloudModule
        when {
            module == null ->
                Text("Sélectionnez un module Cloud dans l'onglet Commande pour gérer sa planification.")
            // An exact string match, so any other right value, including a different spelling or
            // case, counts as not owner.
            module.droit != "proprietaire" ->
                Text("Seul le propriétaire du module gère sa planification.")
            // Comparing with true treats a missing key and a null value the same as false.
            fonctions["rapports"] != true ->
                Text("Les services programmés ne sont pas inclus dans votre offre ${cloudSubscription?.offre?.nom ?: "BASIC"}.")
            else -> key(module.id, currentClient?.id, viewModel.cloudServiceEpoch, viewModel.cloudServiceSelection) {
                // Both panels get the same flag, and it is true only when the offer's "ia" entry
                // is exactly true.
                ScheduledServicesPanel(viewModel, module.id, fonctions["ia"] == true)
                AdvancedServicesPanel(viewModel, module.id, fonctions["ia"] == true)
            }
        }
    }
}
