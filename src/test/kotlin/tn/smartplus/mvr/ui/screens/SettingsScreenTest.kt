package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tn.smartplus.mvr.AppHarness
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.ConnectionMode
import tn.smartplus.mvr.viewmodel.V88ConfigState

/** The Réglages tab: local profiles, and the module's configuration over its access point. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private fun ComposeUiTest.field(label: String) =
        onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo()

    /** Clicks the first enabled node showing [text]; buttons are disabled while the app is busy. */
    private fun ComposeUiTest.tap(app: AppHarness, text: String) {
        val matcher = hasText(text, substring = true) and isEnabled()
        app.waitUntil("\"$text\" enabled") { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = onAllNodes(matcher)[0]
        // Dialog buttons have no scrolling parent.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The phone knows the module's current token (its AP password) and uses the access point. */
    private fun AppHarness.goLocal() {
        viewModel.saveTokenOnPhone(module.apiToken)
        waitUntil("token saved") { viewModel.activeModule.value?.apiToken == module.apiToken }
        viewModel.setConnectionMode(ConnectionMode.LOCAL)
        waitUntil("local transport") { viewModel.activeTransport.value == ActiveTransport.LOCAL }
    }

    @Test
    fun profileKeptAfterRestart_thenTokenAndMqttAppliedToTheModule() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.tab("Réglages")
            onNodeWithContentDescription("Ajouter un module").performClick()
            app.waitUntil("profile added") { app.viewModel.activeModule.value != null }
            field("Nom personnalisé").performTextReplacement("Volet Salon")
            field("ID du module").performTextReplacement("100001")
            field("Nom Sortie 1").performTextReplacement("Monter")
            tap(app, "Enregistrer les libellés")
            app.waitForText("Libellés enregistrés")

            // The app restarts: a new activity and view model read the profile back.
            app.controller.pause().stop().destroy()
            app.launch()
            val profile = app.viewModel.localModules.value.single { it.name == "Volet Salon" }
            assertEquals("100001" to "Monter", profile.id to profile.output1Name)
            app.viewModel.selectLocalModule(profile)
            app.tab("Réglages")
            app.waitForText("Profil local : Volet Salon")
            app.goLocal()

            val oldToken = app.module.apiToken
            tap(app, "Générer un jeton")
            onNodeWithText("Générer").performClick()
            tap(app, "Appliquer uniquement le jeton au module")
            tap(app, "Confirmer et redémarrer")
            app.waitForText("Configuration réussie")
            assertNotEquals(oldToken, app.module.apiToken)
            assertEquals(app.module.apiToken, app.viewModel.activeModule.value?.apiToken)
            tap(app, "Terminer")

            // Host and CA come from the distribution endpoint.
            tap(app, "Télécharger le certificat CA")
            app.waitForText("BEGIN CERTIFICATE")
            field("Utilisateur MQTT").performTextReplacement("volet")
            field("Mot de passe MQTT").performTextReplacement("mqtt-nouveau")
            tap(app, "Appliquer uniquement les paramètres MQTT / CA")
            tap(app, "Confirmer et redémarrer")
            app.waitForText("Configuration réussie")
            assertEquals(app.ca.mqttHost to "mqtt-nouveau", app.module.mqttHost to app.module.mqttPassword)
            assertEquals("volet" to 2, app.module.state.muser to app.module.state.ca)
            tap(app, "Terminer")

            val saved = app.viewModel.localModules.value.single { it.uid == profile.uid }
            assertEquals(app.module.apiToken, saved.apiToken)
            assertEquals(app.ca.mqttHost to "volet", saved.mqttHost to saved.mqttUser)
            assertTrue(saved.caFingerprint.isNotEmpty())

            // The cloud module's parameters, saved to the account.
            app.login()
            app.viewModel.selectCloudModule(app.viewModel.cloudModules.value.first { it.id == "100001" })
            app.waitUntil("parameters") { app.viewModel.cloudParameters.value?.moduleId == "100001" }
            field("Type d'équipement").performTextReplacement("store")
            tap(app, "Enregistrer dans le compte")
            app.waitForText("Paramètres enregistrés dans le compte.")
            assertEquals("store", app.viewModel.cloudParameters.value?.typeEquipement)
            assertTrue(app.backend.received.any { it.startsWith("PATCH") && it.contains("modules/100001/parameters") })
        }
    }

    @Test
    fun invalidValuesRefused_firmwareErrorTranslated_unreachableModuleRestoresOldProfile() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.viewModel.addModule()
            app.waitUntil("profile added") { app.viewModel.activeModule.value != null }
            app.goLocal()
            val oldToken = app.module.apiToken
            app.tab("Réglages")

            field("Jeton API").performTextReplacement("court")
            tap(app, "Appliquer uniquement le jeton au module")
            tap(app, "Confirmer et redémarrer")
            app.waitForText("Longueur insuffisante (5/8 octets min.)")

            field("Jeton API").performTextReplacement("NouveauJeton2024")
            fun global(expected: String) {
                tap(app, "Appliquer la configuration globale")
                tap(app, "Confirmer et redémarrer")
                app.waitForText(expected)
            }
            field("SSID Wi-Fi").performTextReplacement("x".repeat(33))
            global("Le SSID ne doit pas dépasser 32 octets")
            field("SSID Wi-Fi").performTextReplacement("MaBox")
            field("Mot de passe Wi-Fi du routeur").performTextReplacement("court")
            global("doit comporter au moins 8 caractères")
            field("Mot de passe Wi-Fi du routeur").performTextReplacement("motdepasse-box")
            field("Hôte MQTT").performTextReplacement("mqtt://broker")
            global("ni URL ni port")
            // Refused before anything was sent to the module.
            assertEquals(0L, app.module.state.accepted + app.module.state.rejected)

            tap(app, "Annuler les modifications en attente")
            app.waitForText("Aucun paramètre en attente d'enregistrement (ERR nothing staged)")

            // The module saves the new token but does not come back in time.
            app.module.restartDelayMillis = 120_000
            tap(app, "Appliquer uniquement le jeton au module")
            tap(app, "Confirmer et redémarrer")
            app.waitForText("Module non joignable", timeoutMs = 40_000)
            tap(app, "Restaurer le profil précédent")
            app.waitForText("Profil précédent restauré sur ce téléphone.")
            assertEquals(V88ConfigState.IDLE, app.viewModel.v88ConfigState.value)
            assertEquals(oldToken, app.viewModel.activeModule.value?.apiToken)
        }
    }
}
