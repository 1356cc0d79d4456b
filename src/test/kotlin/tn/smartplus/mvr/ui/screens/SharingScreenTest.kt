package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BackendStandIn
import tn.smartplus.mvr.AppHarness

/** The Partage tab, through MainActivity, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SharingScreenTest {
    private val moduleId = BackendStandIn.SEED_ONLINE_MODULE_ID
    private val guest = BackendStandIn.SEED_GUEST_EMAIL

    /**
     * Unlike AppHarness.field, hasText here has no substring flag, so the label must match a text
     * of the node as a whole.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    /**
     * Returns once no node contains the text, even as a substring; otherwise waitUntil fails after
     * its timeout with a dump of the screen.
     */
    private fun ComposeUiTest.gone(app: AppHarness, text: String) =
        app.waitUntil("\"$text\" gone") { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** The owner logged in, the seed online module selected, on the Partage tab. */
    private fun ownerOnSharingTab(app: AppHarness) {
        app.login()
        // first throws if the seed module is not listed, because login only waited for the cloud
        // list to be non-empty.
        app.viewModel.selectCloudModule(app.viewModel.cloudModules.value.first { it.id == moduleId })
        app.tab("Partage")
    }

    /**
     * A recorded line counts when it starts with the method and a space and its path, with any
     * query dropped, ends with pathEnd. For example, "DELETE /modules/M/access/G?x=1" counts for
     * ("DELETE", "/modules/M/access/G").
     */
    private fun AppHarness.requests(method: String, pathEnd: String) =
        backend.received.count { it.startsWith("$method ") && it.substringBefore('?').endsWith(pathEnd) }

    @Test
    fun invite_accept_revokeMember() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            val vm = app.viewModel
            ownerOnSharingTab(app)
            app.waitForText("Aucune invitation.")
            app.click("Inviter")
            field("Email de la personne invitée").performTextInput(guest)
            app.click("Envoyer l'invitation")
            app.waitForText("Jeton à transmettre")
            val token = app.backend.lastCode(guest, "invitation")!!
            app.waitForText(token)
            app.click("Fermer")
            app.waitForText(guest)
            app.waitForText("Statut : En attente")

            // The invitee accepts with the token; the module comes with the sync.
            vm.logout()
            // Waiting for the client to clear keeps the guest login from overlapping the owner's
            // logout.
            app.waitUntil("logged out") { vm.currentClient.value == null }
            vm.login(guest, BackendStandIn.SEED_GUEST_PASSWORD)
            app.waitUntil("guest logged in") { vm.currentClient.value?.email == guest }
            app.waitForText("Sélectionnez un module Cloud")
            field("Jeton d'invitation").performTextInput(token)
            app.click("Accepter l'invitation")
            app.waitForText("Invitation acceptée : module $moduleId")
            app.waitUntil("shared module listed") { vm.cloudModules.value.any { it.id == moduleId } }
            // The guest's id is read while the guest is logged in, because the owner's member card
            // and the access path are keyed by it.
            val guestId = vm.currentClient.value!!.id

            // The owner sees the member and revokes it after confirming.
            vm.logout()
            app.waitUntil("logged out") { vm.currentClient.value == null }
            ownerOnSharingTab(app)
            app.waitForText("Statut : Acceptée")
            app.waitForText("Membre $guestId")
            app.waitForText("Configuration non autorisée")
            app.click("Modifier")
            app.click("Autoriser la configuration")
            app.click("Enregistrer")
            app.waitForText("Configuration autorisée")
            // Exactly one PATCH shows that saving the permission sent a single update for this
            // member.
            assertEquals(1, app.requests("PATCH", "/modules/$moduleId/access/$guestId"))
            app.click("Révoquer")
            app.waitForText("Révoquer l'accès du membre $guestId ?")
            // No DELETE yet, so opening the confirmation dialog sends nothing by itself.
            assertEquals(0, app.requests("DELETE", "/modules/$moduleId/access/$guestId"))
            app.click("Confirmer")
            gone(app, "Membre $guestId")
            assertEquals(1, app.requests("DELETE", "/modules/$moduleId/access/$guestId"))
        }
    }

    @Test
    fun badInputRefusedLocally_dismissedRevokeSendsNothing_serverErrorShown() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            ownerOnSharingTab(app)
            app.waitForText("Aucun accès temporaire.")

            // An invalid time range (start equals end) is refused before any request.
            app.click("Inviter")
            field("Email de la personne invitée").performTextInput("autre@smartplus.test")
            app.click("Ajouter une plage")
            app.click("Lun")
            field("Début (HH:MM)").performTextInput("18:00")
            field("Fin (HH:MM)").performTextInput("18:00")
            app.click("Envoyer l'invitation")
            app.waitForText("Plage horaire invalide")
            // No POST to the invitations path proves that the equal start and end were refused on
            // the phone.
            assertEquals(0, app.requests("POST", "/modules/$moduleId/invitations"))

            // The server's refusal shows its message.
            app.click("Retirer cette plage")
            field("Email de la personne invitée").performTextReplacement(BackendStandIn.SEED_OWNER_EMAIL)
            app.click("Envoyer l'invitation")
            app.waitForText("Vous ne pouvez pas vous inviter vous-même")
            // The count covers the whole test, so the single POST also confirms that the earlier
            // refused attempt sent none.
            assertEquals(1, app.requests("POST", "/modules/$moduleId/invitations"))
            app.click("Annuler")
            gone(app, "Envoyer l'invitation")

            // A deferred start in the past is refused before any request.
            app.click("Créer")
            field("Nom de l'accès").performTextInput("Livreur")
            field("Début différé (facultatif, YYYY-MM-DDTHH:MM:SSZ)").performTextInput("2000-01-01T00:00:00Z")
            app.click("Créer l'accès")
            app.waitForText("La date de début doit être dans le futur")
            assertEquals(0, app.requests("POST", "/modules/$moduleId/temporary-access"))
            // Clearing the deferred start leaves it unset, and the same form is then accepted and
            // returns a token.
            field("Début différé (facultatif, YYYY-MM-DDTHH:MM:SSZ)").performTextReplacement("")
            app.click("Créer l'accès")
            app.waitForText("Jeton : ")
            app.click("Fermer")
            app.waitForText("Statut : Actif")

            // A dismissed revoke sends nothing and keeps the card.
            app.click("Révoquer")
            app.waitForText("Révoquer l'accès temporaire 'Livreur' ?")
            app.click("Non")
            gone(app, "Révoquer l'accès temporaire")
            app.waitForText("Livreur")
            // This checks every received line for any DELETE, not only ones for this access.
            assertTrue(app.backend.received.none { it.startsWith("DELETE ") })

            // A confirmed revoke ends the access on the server.
            app.click("Révoquer")
            app.click("Confirmer")
            gone(app, "Livreur")
            assertEquals(1, app.backend.received.count { it.startsWith("DELETE ") && it.contains("/temporary-access/") })
        }
    }
}
