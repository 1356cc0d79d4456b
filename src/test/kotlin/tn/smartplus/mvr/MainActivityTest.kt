package tn.smartplus.mvr

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import tn.smartplus.mvr.model.ConnectionMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun start_opensEveryTab_titleFollowsModuleAndMode() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.waitForText("Actualiser l'état")
            // Each pair is a tab label and a substring shown once it is selected; Commande comes
            // last, so the walk ends on the opening tab.
            listOf(
                "Planning" to "gérer sa planification",
                "Partage" to "Rejoindre un module partagé",
                "Réglages" to "Aucun profil sélectionné",
                "Diagnostic" to "Actualiser",
                "Connexion" to "Chemin de connexion",
                "Commande" to "Actualiser l'état"
            ).forEach { (tab, shown) ->
                app.tab(tab)
                app.waitForText(shown)
            }

            // No module: the plain name, then the Internet mode's title.
            app.waitForText("Smart Plus")
            app.viewModel.setConnectionMode(ConnectionMode.INTERNET)
            app.waitForText("Smart Plus · Mode Internet")
            // A cloud module takes precedence whatever the mode.
            app.login()
            // login() returns only once the cloud list is non-empty, so first can find the seeded
            // online module here.
            app.viewModel.selectCloudModule(app.viewModel.cloudModules.value.first { it.id == BackendStandIn.SEED_ONLINE_MODULE_ID })
            app.waitForText("Volet Salon (Cloud #100001)")
        }
    }
}
