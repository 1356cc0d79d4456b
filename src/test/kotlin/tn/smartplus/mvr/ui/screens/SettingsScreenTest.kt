/*
 * Drives the Réglages tab. A local profile's labels survive an activity restart, and a new API
 * token and the MQTT/CA settings are applied to app.module over its access point. The cloud
 * module's parameters are reloaded and saved to the account. A second test checks input rules that
 * stop a configuration before anything reaches the module, and the translated firmware error when
 * nothing is staged. It also checks the restore path when the module does not come back after a
 * restart.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import tn.smartplus.mvr.viewmodel.V88ConfigState

/** The Réglages tab: local profiles, and the module's configuration over its access point. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun profileKeptAfterRestart_thenTokenAndMqttAppliedToTheModule() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.addLocalProfile("Volet Salon", "100001", app.module.apiToken)
            app.field("Nom Sortie 1").performTextReplacement("Monter")
            app.click("Enregistrer les libellés")
            app.waitForText("Libellés enregistrés")

            // The app restarts: a new activity and view model read the profile back.
            app.controller.pause().stop().destroy()
            app.launch()
            val profile = app.viewModel.localModules.value.single { it.name == "Volet Salon" }
            // Compared as one Triple, so a mismatch reports all three values.
            assertEquals(Triple("100001", "Monter", app.module.apiToken), Triple(profile.id, profile.output1Name, profile.apiToken))
            app.pick("Volet Salon")
            // Joins the module's access point, so the local transport can be chosen.
            app.accessPoint()
            app.tab("Réglages")
            app.waitForText("Profil local : Volet Salon")
            app.waitUntil("local transport") { app.viewModel.activeTransport.value == ActiveTransport.LOCAL }

            val oldToken = app.module.apiToken
            app.click("Générer un jeton")
            // Confirms the token-generation dialog.
            onNodeWithText("Générer").performClick()
            app.click("Appliquer uniquement le jeton au module")
            app.click("Confirmer et redémarrer")
            app.waitForText("Configuration réussie")
            // The module now holds a different token, and the active profile holds that same
            // token.
            assertNotEquals(oldToken, app.module.apiToken)
            assertEquals(app.module.apiToken, app.viewModel.activeModule.value?.apiToken)
            app.click("Terminer")

            // Host and CA come from the distribution endpoint.
            app.click("Télécharger le certificat CA")
            // The certificate's PEM header appears once the download has completed.
            app.waitForText("BEGIN CERTIFICATE")
            app.field("Utilisateur MQTT").performTextReplacement("volet")
            app.field("Mot de passe MQTT").performTextReplacement("mqtt-nouveau")
            app.click("Appliquer uniquement les paramètres MQTT / CA")
            app.click("Confirmer et redémarrer")
            app.waitForText("Configuration réussie")
            assertEquals(app.ca.mqttHost to "mqtt-nouveau", app.module.mqttHost to app.module.mqttPassword)
            assertEquals("volet" to 2, app.module.state.muser to app.module.state.ca)
            app.click("Terminer")

            // Looked up by uid, which stays the same across the token and MQTT changes.
            val saved = app.viewModel.localModules.value.single { it.uid == profile.uid }
            assertEquals(app.module.apiToken, saved.apiToken)
            assertEquals(app.ca.mqttHost to "volet", saved.mqttHost to saved.mqttUser)
            // A CA fingerprint is stored once the certificate has been applied.
            assertTrue(saved.caFingerprint.isNotEmpty())

            // The cloud module's parameters, saved to the account.
            app.login()
            app.viewModel.selectCloudModule(app.viewModel.cloudModules.value.first { it.id == "100001" })
            app.waitUntil("parameters") { app.viewModel.cloudParameters.value?.moduleId == "100001" }
            // "Recharger" puts the server's copy back over unsaved edits.
            app.field("Type d'équipement").performTextReplacement("brouillon")
            app.click("Recharger")
            // Waits for the "Type d'équipement" field to contain "volet", the server's value, in
            // place of the draft.
            app.waitUntil("server copy") {
                onAllNodes(hasSetTextAction() and hasText("Type d'équipement", substring = true) and hasText("volet")).fetchSemanticsNodes().isNotEmpty()
            }
            app.field("Type d'équipement").performTextReplacement("store")
            app.click("Enregistrer dans le compte")
            app.waitForText("Paramètres enregistrés dans le compte.")
            assertEquals("store", app.viewModel.cloudParameters.value?.typeEquipement)
            // The save reaches the backend as a PATCH on the module's parameters.
            assertTrue(app.backend.received.any { it.startsWith("PATCH") && it.contains("modules/100001/parameters") })
        }
    }

    @Test
    fun invalidValuesRefused_firmwareErrorTranslated_unreachableModuleRestoresOldProfile() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.addLocalProfile("Volet", "100001", app.module.apiToken)
            val oldToken = app.module.apiToken

            // Five characters, so the expected message reports 5 against the minimum of 8 bytes.
            app.field("Jeton API").performTextReplacement("court")
            app.click("Appliquer uniquement le jeton au module")
            app.click("Confirmer et redémarrer")
            app.waitForText("Longueur insuffisante (5/8 octets min.)")

            app.field("Jeton API").performTextReplacement("NouveauJeton2024")
            // Applies the whole configuration and waits for the expected refusal text.
            fun global(expected: String) {
                app.click("Appliquer la configuration globale")
                app.click("Confirmer et redémarrer")
                app.waitForText(expected)
            }
            // 33 bytes, one over the 32-byte SSID limit stated in the message.
            app.field("SSID Wi-Fi").performTextReplacement("x".repeat(33))
            global("Le SSID ne doit pas dépasser 32 octets")
            app.field("SSID Wi-Fi").performTextReplacement("MaBox")
            app.field("Mot de passe Wi-Fi du routeur").performTextReplacement("court")
            global("doit comporter au moins 8 caractères")
            app.field("Mot de passe Wi-Fi du routeur").performTextReplacement("motdepasse-box")
            // The host includes a scheme, which the message says is not allowed.
            app.field("Hôte MQTT").performTextReplacement("mqtt://broker")
            global("ni URL ni port")
            // Refused before anything was sent to the module.
            assertEquals(0L, app.module.state.accepted + app.module.state.rejected)

            // With nothing staged, the module's raw reply "ERR nothing staged" is shown in
            // brackets after the French text.
            app.click("Annuler les modifications en attente")
            app.waitForText("Aucun paramètre en attente d'enregistrement (ERR nothing staged)")

            // The module saves the new token but does not come back in time.
            app.module.restartDelayMillis = 120_000
            app.click("Appliquer uniquement le jeton au module")
            app.click("Confirmer et redémarrer")
            app.waitForText("Module non joignable", timeoutMs = 40_000)
            app.click("Restaurer le profil précédent")
            app.waitForText("Profil précédent restauré sur ce téléphone.")
            // Restoring also returns the configuration state to IDLE and the active profile to the
            // old token.
            assertEquals(V88ConfigState.IDLE, app.viewModel.v88ConfigState.value)
            assertEquals(oldToken, app.viewModel.activeModule.value?.apiToken)
        }
    }
}
