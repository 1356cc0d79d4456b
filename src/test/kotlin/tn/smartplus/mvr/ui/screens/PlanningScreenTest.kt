/*
 * Checks the Planning tab for the seeded online module. On the basic offer it says the feature is
 * not included. After the backend marks the account premium and syncCloud runs, the offer's
 * "rapports" function is on, daily report preferences can be saved, and the next report time is
 * shown.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import tn.smartplus.mvr.AppHarness
import tn.smartplus.mvr.setPremium

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlanningScreenTest {
    @Test
    fun basicOfferSaysNotIncluded_paidOfferSavesReportPreferences() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.login()
            app.viewModel.selectCloudModule(app.viewModel.cloudModules.value.first { it.id == BackendStandIn.SEED_ONLINE_MODULE_ID })
            app.tab("Planning")
            app.waitForText("ne sont pas inclus dans votre offre")

            app.backend.setPremium(BackendStandIn.SEED_OWNER_EMAIL)
            app.viewModel.syncCloud()
            app.waitUntil("paid offer synchronised") {
                // Waits on the offer's rapports flag and the end of the sync, so the panel is
                // built from the new offer.
                app.viewModel.cloudSubscription.value?.offre?.fonctions?.get("rapports") == true && !app.viewModel.isBusy.value
            }
            app.click("Rapports programmés et alertes")
            app.click("Quotidiens")
            app.click("Enregistrer les préférences")
            app.waitForText("Préférences enregistrées.")
            // The next report time is computed by the server and shown from its copy.
            app.waitForText("Prochain bilan :")
        }
    }
}
