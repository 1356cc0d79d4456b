/*
 * Drives the Commande tab through the harness on two paths. One is a cloud module whose commands
 * go through the backend; the other is a local profile that talks to app.module over its access
 * point. Commands complete asynchronously, so each click is followed by a wait on screen text,
 * view model flows, or the module's or backend's state. The tests also cover the paid voice
 * command by answering the speech-recognition activity with a canned result. The remaining cases
 * are a wrong token, an out-of-range duration and an offline cloud module.
 */
package tn.smartplus.mvr.ui.screens

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import tn.smartplus.mvr.AppHarness
import tn.smartplus.mvr.setPremium
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.ConnectionMode

/** The "Commande" tab through MainActivity, on the cloud path and on the module's access point. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ControlScreenTest {

    /**
     * Substring match over all nodes; true if any node contains the text.
     */
    private fun AppHarness.shows(text: String) = test.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Exact-text match limited to enabled nodes, used to wait until a button becomes clickable.
     */
    private fun AppHarness.enabled(text: String) = test.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun cloud_outputOneOnThenStopped_voiceOnlyWithPaidOffer() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.backend.commandStepMillis = 200
            app.login()
            app.pick("Volet Salon (#100001)")
            // The title shows "Cloud #id" once the API transport is in use and the button is
            // enabled.
            app.waitUntil("API transport") { app.enabled("Activer ↑") && app.shows("Volet Salon (Cloud #100001)") }
            assertTrue(app.shows("relay_on V88 dure 10 s"))

            app.test.onNodeWithText("Activer ↑").performClick()
            // The status "executee" and the button switching to Arrêter together mean output 1 is
            // on.
            app.waitUntil("output 1 on") { app.shows("Arrêter") && app.shows("Statut : executee") }
            app.test.onNodeWithText("Confirmée par le module", substring = true).assertExists()
            app.waitUntil("stop enabled") { app.enabled("Arrêter") }
            app.test.onNodeWithText("Arrêter").performClick()
            // Stopping is expected to send relay_off, which then becomes the tracked command's
            // action.
            app.waitUntil("output 1 off") { app.enabled("Activer ↑") && app.viewModel.trackedCommand.value?.action == "relay_off" }

            // BASIC offer: no voice command; a paid offer shows it after the state is read again.
            app.test.onNodeWithText("Commande vocale").assertDoesNotExist()
            // Changing the offer on the backend shows nothing until the state is read again, which
            // the refresh click does.
            app.backend.setPremium(BackendStandIn.SEED_OWNER_EMAIL)
            app.test.onNodeWithText("Actualiser l'état").performClick()
            app.waitUntil("voice offered") { app.shows("Langue de dictée") && app.enabled("Commande vocale") }
            app.test.onNodeWithText("Commande vocale").performClick()
            // Robolectric records the speech-recognition activity the app starts, so the test can
            // inspect and answer it.
            val activity = shadowOf(app.controller.get())
            val started = activity.nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
            // The dictated phrase is returned as the recognizer's results list.
            val dictated = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Activer la sortie 2"))
            activity.receiveResult(started.intent, Activity.RESULT_OK, dictated)
            app.waitUntil("voice command sent") { app.shows("Commande vocale :") }
            // Checked on the backend's copy of the module state, where r2 = 1 means the voice
            // command switched output 2 on.
            app.waitUntil("output 2 on") { app.backend.moduleEtat(BackendStandIn.SEED_ONLINE_MODULE_ID).get("r2").asInt == 1 }

            // Another module starts without this one's command alert.
            app.pick("Portail Garage (#100002)")
            // Switching to another module must clear the previous module's command status.
            app.waitUntil("alert gone") { app.shows("Portail Garage (Cloud #100002)") && !app.shows("Statut :") }
        }
    }

    @Test
    fun local_outputTwoOnThenBothStopped_timerEnds() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.addLocalProfile("Volet atelier", "100009", app.module.apiToken)
            // A cloud module picked, then the profile of another board: title and commands follow the profile.
            app.login()
            app.tab("Commande")
            app.pick("Volet Salon (#100001)")
            app.waitUntil("cloud title") { app.shows("Volet Salon (Cloud #100001)") }
            app.pick("Volet atelier")
            app.waitUntil("local transport") { app.enabled("Activer ↓") && app.shows("Lancer la temporisation") }
            // No cloud tag is shown, so the title follows the local profile rather than the
            // earlier cloud pick.
            assertFalse(app.shows("(Cloud #"))

            app.test.onNodeWithText("Activer ↓").performClick()
            // Reads the relay state held by app.module directly.
            app.waitUntil("output 2 on") { app.module.state.r2 == 1 && app.enabled("Arrêter") }
            app.test.onNodeWithText("■ ARRÊTER LES DEUX SORTIES").performClick()
            app.waitUntil("both off") { app.module.state.r2 == 0 && app.module.state.r1 == 0 && app.enabled("Activer ↓") }

            // "Activer pendant" 1 s on output 1: acknowledged on, then off by the module itself.
            app.test.onNode(hasSetTextAction() and hasText("Durée en secondes", substring = true)).performTextInput("1")
            app.test.onNodeWithText("Lancer la temporisation").performClick()
            // Waits for the view model's status to report r1 = 1, the on acknowledgement, before
            // waiting for the module to switch it off.
            app.waitUntil("timer acknowledged") { app.viewModel.status.value?.r1 == 1 }
            app.waitUntil("timer over") { app.module.state.r1 == 0 && app.viewModel.status.value?.r1 == 0 && app.enabled("Activer ↑") }
            // No request reached the cloud commands endpoint, so every command in this test went
            // over the local path.
            assertTrue(app.backend.received.none { it.startsWith("POST") && it.contains("/commands") })
        }
    }

    @Test
    fun errors_durationOutOfRange_wrongToken_offlineModule() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.addLocalProfile("Volet local", app.module.moduleId, app.module.apiToken)
            // The module refuses the token: no transport, and the screen says why.
            app.addLocalProfile("Volet faux jeton", app.module.moduleId, "MauvaisJeton-2024")
            app.tab("Commande")
            // The wrong-token profile is the one in use here: the 401 text shows and the transport
            // is OFFLINE.
            app.waitUntil("401 text") { app.shows("401 Non autorisé : Jeton API incorrect") && app.viewModel.activeTransport.value == ActiveTransport.OFFLINE }
            app.test.onAllNodes(hasText("Activer ↑") and isEnabled()).assertCountEquals(0)

            app.pick("Volet local")
            app.waitUntil("local transport") { app.enabled("Lancer la temporisation") }

            // Out of range: refused, nothing reaches the module.
            val sent = app.module.state.accepted + app.module.state.rejected
            app.test.onNode(hasSetTextAction() and hasText("Durée en secondes", substring = true)).performTextInput("0")
            app.test.onNodeWithText("Lancer la temporisation").performClick()
            // 0 is below the range of 1 to 604800 seconds stated in the message.
            app.waitUntil("range message") { app.shows("Durée invalide : de 1 à 604800 secondes.") }
            assertEquals(sent, app.module.state.accepted + app.module.state.rejected)

            // An offline cloud module: the command is refused and its error shown.
            app.viewModel.setConnectionMode(ConnectionMode.INTERNET)
            app.login()
            // The second seeded module, which is expected to be offline on the backend.
            app.pick("Portail Garage (#100002)")
            app.waitUntil("API transport") { app.enabled("Activer ↑") }
            app.test.onNodeWithText("Activer ↑").performClick()
            app.waitUntil("offline error") { app.shows("Le module est hors ligne") }
        }
    }
}
