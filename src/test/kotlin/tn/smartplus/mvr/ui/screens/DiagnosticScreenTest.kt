/*
 * Checks the Diagnostic tab after logging in and selecting the seeded online module through the
 * view model. It checks the health, account, offer and rights lines, then the Historique list
 * built from a command sent beforehand. It then upgrades the account's offer on the backend and
 * syncs. Finally it exports the last 24 hours through a document picker answered with a Uri that
 * Robolectric's content resolver maps to an in-memory buffer.
 */
package tn.smartplus.mvr.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import tn.smartplus.mvr.AppHarness
import tn.smartplus.mvr.setPremium
import tn.smartplus.mvr.model.ActiveTransport
import java.io.ByteArrayOutputStream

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
            // Waits for the API transport, so the command below goes through the cloud.
            app.waitUntil("API transport") { vm.activeTransport.value == ActiveTransport.API }
            // A command sent before: tracked until the module reports it executed.
            vm.activateOutput(1)
            app.tab("Diagnostic")
            // "executee" appears once the module reports the command as done.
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

            // A paid offer: the export is written to the file the document picker returns.
            app.backend.setPremium(BackendStandIn.SEED_OWNER_EMAIL)
            vm.syncCloud()
            // Waits for the offer code to change and the sync to end before the export button is
            // used.
            app.waitUntil("paid offer synchronised") { vm.cloudSubscription.value?.offre?.code == BackendStandIn.OFFER_PREMIUM && !vm.isBusy.value }
            app.click("Exporter les dernières 24 h")
            val activity = shadowOf(app.controller.get())
            app.waitUntil("document picker") { activity.peekNextStartedActivityForResult() != null }
            val picker = activity.nextStartedActivityForResult
            val uri = Uri.parse("content://documents/Smartplus_activite_24h.csv")
            val file = ByteArrayOutputStream()
            // Registered before the result is delivered, so the app's write to this Uri lands in
            // the buffer.
            shadowOf(app.controller.get().contentResolver).registerOutputStream(uri, file)
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            app.waitForText("Historique complet de la période enregistré.")
            // The export is semicolon-separated, and a row for the executed-command event must be
            // present.
            assertTrue(file.toString(Charsets.UTF_8).contains(";command_executed;"))
        }
    }
}
