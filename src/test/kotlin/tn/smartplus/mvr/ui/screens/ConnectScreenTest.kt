/*
 * Drives the Connexion tab end to end through AppHarness. UI actions run on Compose semantics
 * nodes, while assertions read the view model's flows and the backend's log of received requests.
 * The tests cover account creation, activation with the code the backend recorded, login with its
 * automatic sync, manual sync and logout. They also cover a wrong password, client-side
 * password-confirmation checks, the forgot-password flow and a session closed on the server. Each
 * test launches its own harness inside use, so it is closed when the test ends.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import tn.smartplus.mvr.AppHarness
import tn.smartplus.mvr.model.ConnectionMode
import tn.smartplus.mvr.network.SessionState

/** The Connexion tab, through MainActivity and the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    /**
     * The same credentials register the account and then log in with it, so both forms must
     * receive identical values.
     */
    private val email = "leila.mansour@smartplus.test"
    private val password = "Leila-Mansour-2024!"

    /** A text field of the open dialog, by its label. */
    private fun ComposeUiTest.dialogField(label: String): SemanticsNodeInteraction =
        onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))

    /** A text field of the tab itself, by its label. */
    private fun ComposeUiTest.field(label: String): SemanticsNodeInteraction =
        onNode(hasSetTextAction() and hasText(label))

    /**
     * Counts logged requests whose text contains path. It is a substring match, so "sync/snapshot"
     * counts every snapshot call.
     */
    private fun AppHarness.requests(path: String) = backend.received.count { it.contains(path) }

    @Test
    fun registerActivateLoginSyncLogout_andConnectionPath() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.tab("Connexion")
            // The connection path: the three modes by label, the active transport's label.
            app.waitForText("Transport actif : ")
            onNodeWithText("Point d'accès").assertExists()
            onNodeWithText("Internet").performClick()
            // Waits on the view model rather than the screen, so the mode switch is confirmed
            // before the header texts are checked.
            app.waitUntil("Internet mode") { app.viewModel.connectionMode.value == ConnectionMode.INTERNET }
            app.waitForText("Smart Plus · Mode Internet")
            app.waitForText("Transport actif : API / Internet")
            onNodeWithText("Auto").performClick()

            app.click("Créer un compte")
            dialogField("Nom complet (1 à 150 car.)").performTextInput("Leila Mansour")
            dialogField("Adresse email").performTextInput(email)
            dialogField("Mot de passe").performTextInput(password)
            dialogField("Confirmer le mot de passe").performTextInput(password)
            app.click("Créer le compte")
            app.waitForText("Un code d'activation a été envoyé")
            app.click("Retour à la connexion")

            app.click("Activer mon compte avec un code")
            // The activation code is read from what the backend recorded for this email; !! fails
            // the test if no verification code was issued.
            dialogField("Code de vérification email").performTextInput(app.backend.lastCode(email, "verification")!!)
            onNodeWithText("Activer").performClick()
            app.waitForText("Compte activé")
            // Several nodes read "Se connecter". Restricting the match to the dialog picks the
            // dialog's button rather than the tab's.
            onNode(hasText("Se connecter") and hasAnyAncestor(isDialog())).performClick()

            field("Adresse email du compte").performTextInput(email)
            field("Mot de passe").performTextInput(password)
            onNodeWithText("Se connecter").performClick()
            app.waitForText("Leila Mansour")
            app.waitForText(email)
            // Login starts a sync by itself. Waiting for it and for isBusy to clear keeps that
            // sync apart from the manual one counted below.
            app.waitUntil("login sync") { app.requests("sync/snapshot") > 0 && !app.viewModel.isBusy.value }
            // Baseline count, so the next wait detects exactly the manual sync.
            val syncs = app.requests("sync/snapshot")
            app.click("Synchroniser")
            app.waitUntil("sync") { app.requests("sync/snapshot") > syncs && !app.viewModel.isBusy.value }
            // A newly created account owns no modules, so the synced list is empty.
            assertEquals(emptyList<Any>(), app.viewModel.cloudModules.value)

            app.click("Déconnexion")
            app.waitForText("Adresse email du compte")
            assertEquals(SessionState.LOGGED_OUT, app.viewModel.sessionState.value)
            // The remote logout request may arrive after the form is back, so it is awaited rather
            // than checked at once; exactly one is expected.
            app.waitUntil("remote logout") { app.requests("auth/logout") == 1 }
        }
    }

    @Test
    fun wrongPassword_showsServerMessage_thenLoginSyncsModules() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.tab("Connexion")
            field("Adresse email du compte").performTextInput(BackendStandIn.SEED_OWNER_EMAIL)
            field("Mot de passe").performTextInput("Pas-le-bon-mot-de-passe")
            onNodeWithText("Se connecter").performClick()
            app.waitForText("Email ou mot de passe incorrect")
            // The failed attempt must finish before the second click, or that click could land
            // while the view model is busy.
            app.waitUntil("idle") { !app.viewModel.isBusy.value }

            // performTextReplacement overwrites the wrong password, whereas performTextInput would
            // append to it.
            field("Mot de passe").performTextReplacement(BackendStandIn.SEED_OWNER_PASSWORD)
            onNodeWithText("Se connecter").performClick()
            app.waitForText(BackendStandIn.SEED_OWNER_NAME)
            // The login's sync is expected to bring the seeded online module into cloudModules.
            app.waitUntil("modules") {
                app.viewModel.cloudModules.value.any { it.id == BackendStandIn.SEED_ONLINE_MODULE_ID }
            }
            // The failed attempt's message does not outlive it.
            assertTrue(onAllNodesWithText("Email ou mot de passe incorrect", substring = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun confirmationMismatch_sendsNothing() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.tab("Connexion")
            app.click("Créer un compte")
            dialogField("Nom complet (1 à 150 car.)").performTextInput("Leila Mansour")
            dialogField("Adresse email").performTextInput(email)
            dialogField("Mot de passe").performTextInput(password)
            // The confirmation differs by one trailing character, which is enough to fail the
            // equality check.
            dialogField("Confirmer le mot de passe").performTextInput("$password?")
            app.click("Créer le compte")
            app.waitForText("Les deux mots de passe ne correspondent pas.")
            app.click("Annuler")

            app.click("Mot de passe oublié ?")
            app.click("J'ai déjà reçu mon code")
            // The code's value does not matter, because the mismatch must stop the request before
            // anything is sent.
            dialogField("Jeton ou code reçu par email").performTextInput("123456")
            dialogField("Nouveau mot de passe").performTextInput(password)
            dialogField("Confirmer le mot de passe").performTextInput("$password?")
            onNodeWithText("Réinitialiser").performClick()
            app.waitForText("Les deux mots de passe ne correspondent pas.")
            // Neither registration nor reset reached the backend, so both mismatches were caught
            // in the app.
            assertEquals(0, app.requests("auth/register") + app.requests("auth/reset-password"))

            // Back to step 1: the code is sent, and step 2 follows.
            app.click("Renvoyer un code")
            dialogField("Adresse email de votre compte").performTextInput(BackendStandIn.SEED_OWNER_EMAIL)
            app.click("Envoyer le code")
            app.waitForText("Si un compte existe")
            // After the code is sent, the dialog moves to step 2, whose new-password field must
            // exist.
            dialogField("Nouveau mot de passe").assertExists()
            // Exactly one forgot-password request is expected, since the earlier attempts sent
            // none.
            assertEquals(1, app.requests("auth/forgot-password"))
        }
    }

    @Test
    fun expiredSession_showsFormAndMessage() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.login()
            app.tab("Connexion")
            app.waitForText("Synchroniser")
            // The login's own sync ends first (the button is disabled while it runs).
            app.waitUntil("idle") { !app.viewModel.isBusy.value }
            // A reset elsewhere closes the account's sessions on the server.
            val newPassword = "Nouveau-Mot-De-Passe-2025"
            // Runs directly on the view model, outside the UI; runBlocking waits for both calls
            // before the sync is clicked.
            runBlocking {
                app.viewModel.forgotPassword(BackendStandIn.SEED_OWNER_EMAIL).getOrThrow()
                // Uses the reset code the backend recorded after forgotPassword; !! fails the test
                // if none was issued.
                app.viewModel.resetPassword(app.backend.lastCode(BackendStandIn.SEED_OWNER_EMAIL, "reset")!!, newPassword).getOrThrow()
            }
            // This sync is the first request made with the now-closed session, and it is expected
            // to move the state to RECONNECT_REQUIRED.
            app.click("Synchroniser")
            app.waitUntil("reconnect required") {
                app.viewModel.sessionState.value == SessionState.RECONNECT_REQUIRED && !app.viewModel.isBusy.value
            }
            app.waitForText("Adresse email du compte")
            app.waitForText("Reconnexion requise : session expirée ou compromise")
            // No logout button remains, so the tab is back on its login form.
            assertFalse(app.test.onAllNodes(hasText("Déconnexion")).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
