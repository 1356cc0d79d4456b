package tn.smartplus.mvr.ui.screens

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.viewmodel.MvrViewModel

/** The Diagnostic job: an account logged in to the backend, one of its modules selected. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DiagnosticScreenTest {
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() {
        ComposeHost.override = null
        backend.stop()
    }

    private fun ComposeUiTest.await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // The main looper's clock moves only when told: the view model's delays need it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waitForIdle()
            if (condition()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun diagnostic_showsHealthAccountOfferRightsAndCommandHistory() = runComposeUiTest {
        RuntimeEnvironment.getApplication().getSharedPreferences(MvrViewModel.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("backend_base_url", backend.baseUrl).commit()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm: MvrViewModel by activity.viewModels()
        ComposeHost.override = { content -> setContent(content) }
        activity.setContent { DiagnosticScreen(vm) }

        vm.login(BackendStandIn.SEED_OWNER_EMAIL, BackendStandIn.SEED_OWNER_PASSWORD)
        await("sync") { vm.cloudSubscription.value != null && vm.cloudModules.value.isNotEmpty() }
        vm.selectCloudModule(vm.cloudModules.value.first { it.id == BackendStandIn.SEED_ONLINE_MODULE_ID })
        await("API transport") { vm.activeTransport.value == ActiveTransport.API }
        // A command sent before: tracked until the module reports it executed.
        vm.activateOutput(1)
        await("executed") { shows("executee") }

        onNodeWithText("Opérationnel").assertExists()
        onNodeWithText(BackendStandIn.SEED_OWNER_NAME).assertExists()
        onNodeWithText("Standard").assertExists()
        onNodeWithText("Standard : Gratuit avec le module · historique 7 jours").assertExists()
        onNodeWithText("proprietaire").assertExists()
        onNodeWithText("online").assertExists()
        // BASIC offer: the paid services panel stays hidden.
        onNodeWithText("Activité et assistant").assertDoesNotExist()

        onNodeWithText("Historique").performClick()
        await("history") { shows("command_executed (cloud)") }
        onNodeWithText("command_requested (cloud)").assertExists()
    }
}
