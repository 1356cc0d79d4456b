/*
 * Holds composable lambdas that each draw one fixed French text, kept as properties of a single
 * object so callers reuse the same instances rather than building new lambdas. Most take a
 * RowScope receiver and so fit content slots typed for row content, such as Material 3 button
 * bodies.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdvancedServicesPanel {
    /**
     * No receiver here, so it fits slots typed as a plain composable lambda, not row content.
     */
    internal val votreDemandeLabel: @Composable () -> Unit = { Text("Votre demande") }

    internal val preparerActionButtonLabel: @Composable RowScope.() -> Unit = { Text("Préparer l’action") }

    internal val verifierResultatLabel: @Composable RowScope.() -> Unit = { Text("Vérifier le résultat de la commande") }

    internal val desactiverProgrammationLabel: @Composable RowScope.() -> Unit = { Text("Désactiver cette programmation") }

    internal val actualiserLabel: @Composable RowScope.() -> Unit = { Text("Actualiser les réglages et résultats") }

    internal val confirmerActionLabel: @Composable RowScope.() -> Unit = { Text("Confirmer cette action") }

    internal val annulerLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

    internal val envoyerTestLabel: @Composable RowScope.() -> Unit = { Text("Envoyer le test") }

    /**
     * Shows the same text as annulerLabel but is a separate instance.
     */
    internal val annulerTestLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

    /**
     * Like votreDemandeLabel, it has no RowScope receiver.
     */
    internal val testMessageText: @Composable () -> Unit = { Text("Un message de test sera envoyé au destinataire configuré. Aucune commande d’équipement.") }

    internal val enregistrerActiverLabel: @Composable RowScope.() -> Unit = { Text("Enregistrer et activer") }

    internal val remplacerCoordonneesLabel: @Composable RowScope.() -> Unit = { Text("Remplacer les coordonnées") }

    internal val testerEnvoiLabel: @Composable RowScope.() -> Unit = { Text("Tester l’envoi") }
}
