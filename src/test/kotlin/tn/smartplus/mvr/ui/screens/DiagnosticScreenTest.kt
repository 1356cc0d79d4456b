package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import tn.smartplus.mvr.AppHarness
import tn.smartplus.mvr.model.ActiveTransport

/** The Diagnostic job: an account logged in to the backend, one of its modules selected. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DiagnosticScreenTest {
    @Test
    fun diagnostic_showsHealthAccountOfferRightsAndCommandHistory() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            val vm = app.viewModel
            app.login()
            vm.selectCloudModule(vm.cloudModules.value.first { it.id == BackendStandIn.SEED_ONLINE_MODULE_ID })
            app.waitUntil("API transport") { vm.activeTransport.value == ActiveTransport.API }
            // A command sent before: tracked until the module reports it executed.
            vm.activateOutput(1)
            app.tab("Diagnostic")
            app.waitForText("executee")

            onNodeWithText("Opérationnel").assertExists()
            onNodeWithText(BackendStandIn.SEED_OWNER_NAME).assertExists()
            onNodeWithText("Standard : Gratuit avec le module · historique 7 jours").assertExists()
            onNodeWithText("proprietaire").assertExists()
            onNodeWithText("online").assertExists()
            // BASIC offer: the paid services panel stays hidden.
            onNodeWithText("Activité et assistant").assertDoesNotExist()

            app.click("Historique")
            app.waitForText("command_executed (cloud)")
            onNodeWithText("command_requested (cloud)").assertExists()
        }
    }
}
