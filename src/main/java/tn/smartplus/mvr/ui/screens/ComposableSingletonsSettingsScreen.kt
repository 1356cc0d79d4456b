/*
 * Holds fixed pieces of settings-screen UI as composable lambdas stored in vals of one object:
 * field labels and placeholders, icon-plus-text button contents, info banners, and dialog titles,
 * texts and action labels. Each lambda is built once, when the object is first accessed, and
 * captures no state. Every caller therefore receives the same instance, which Compose can treat as
 * an unchanged parameter and skip on recomposition. Lambdas typed RowScope.() -> Unit must be
 * invoked with a RowScope receiver, which Material3 button content slots supply. The others fit
 * plain slots such as a text field label or a dialog title, and nothing here validates input or
 * reacts to state.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tn.smartplus.mvr.ui.theme.StopRed
import tn.smartplus.mvr.ui.theme.TealPrimary

// Static composable content (labels, placeholders, button contents, dialog texts) used by the settings screen.
internal object ComposableSingletonsSettingsScreen {
    /**
     * The icon carries its own contentDescription because this lambda has no Text beside it, so
     * the description is the only thing accessibility services can announce for it.
     */
    internal val addModuleIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Ajouter un module", tint = TealPrimary)
    }
    /**
     * Label and placeholder lambdas fit text field slots; a placeholder is only a hint shown while
     * the field is empty and never becomes the field's value.
     */
    internal val customNameLabel: @Composable () -> Unit = {
        Text("Nom personnalisé (ex: Volet Salon)")
    }
    internal val moduleIdLabel: @Composable () -> Unit = {
        Text("ID du module")
    }
    internal val output1NameLabel: @Composable () -> Unit = {
        Text("Nom Sortie 1")
    }
    internal val output1NamePlaceholder: @Composable () -> Unit = {
        Text("ex: Montée")
    }
    internal val output2NameLabel: @Composable () -> Unit = {
        Text("Nom Sortie 2")
    }
    internal val output2NamePlaceholder: @Composable () -> Unit = {
        Text("ex: Descente")
    }
    /**
     * The RowScope receiver lays out the icon, the 6 dp spacer and the Text left to right. The
     * icon's contentDescription is null because the Text already names the action, so a screen
     * reader announces it only once.
     */
    internal val saveLabelsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Enregistrer les libellés")
    }
    /**
     * A narrower 4 dp gap and an abbreviated text keep this button compact; the icon is
     * decorative, as in the other button contents.
     */
    internal val deleteModuleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Suppr.")
    }
    /**
     * Icon-only like addModuleIcon, so it also needs a contentDescription to be announced.
     */
    internal val reloadModulesIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Recharger", tint = TealPrimary)
    }
    /**
     * The literal ARGB color and the 12 sp size are hard-coded rather than taken from
     * MaterialTheme, so the warning looks the same in every theme. The Unicode escapes at the
     * start render as a symbol before the sentence.
     */
    internal val readOnlyWarningText: @Composable () -> Unit = {
        Text(
            "\u26a0\ufe0f Droits insuffisants (lecture seule) : Vous ne pouvez pas modifier les paramètres de ce module.",
            modifier = Modifier.padding(8.dp),
            color = Color(0xFFE65100),
            fontSize = 12.sp
        )
    }
    /**
     * The cloud variants repeat the example texts of the local output placeholders but are
     * separate instances, so editing one set leaves the other unchanged.
     */
    internal val cloudOutput1Label: @Composable () -> Unit = {
        Text("Sortie 1")
    }
    internal val cloudOutput1Placeholder: @Composable () -> Unit = {
        Text("ex: Montée")
    }
    internal val cloudOutput2Label: @Composable () -> Unit = {
        Text("Sortie 2")
    }
    internal val cloudOutput2Placeholder: @Composable () -> Unit = {
        Text("ex: Descente")
    }
    internal val equipmentTypeLabel: @Composable () -> Unit = {
        Text("Type d'équipement")
    }
    internal val equipmentTypePlaceholder: @Composable () -> Unit = {
        Text("ex: volet")
    }
    internal val timeZoneLabel: @Composable () -> Unit = {
        Text("Fuseau horaire")
    }
    /**
     * Africa/Tunis is shown only as an example IANA zone identifier. It is not a default, and
     * nothing here checks the zone the user types.
     */
    internal val timeZonePlaceholder: @Composable () -> Unit = {
        Text("Africa/Tunis")
    }
    /**
     * Uses 12 sp text, whereas saveLabelsButtonContent keeps the default text size; both pair an
     * 18 dp icon with a 6 dp gap.
     */
    internal val saveToAccountButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Enregistrer dans le compte", fontSize = 12.sp)
    }
    internal val reloadCloudParametersButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Recharger", fontSize = 12.sp)
    }
    /**
     * In this info banner the Row centers the icon and the text vertically, so a message that
     * wraps stays aligned with the 20 dp icon. The text color is read from
     * MaterialTheme.colorScheme when the lambda runs, so it follows the theme in effect where it
     * is called.
     */
    internal val accessPointConfigInfo: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = TealPrimary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Pour modifier la configuration du Wemos, connectez-vous à son point d'accès Wi-Fi.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }
    }
    /**
     * Same layout as accessPointConfigInfo, but with a 22 dp icon, a 10 dp gap, Medium weight and
     * the hard-coded warning color on both icon and text, so it stands out from the neutral
     * banners.
     */
    internal val localConnectionWarning: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFE65100)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "La configuration du boîtier (Wi-Fi, jeton, MQTT et certificat CA) est disponible en connexion locale. Connectez-vous au Wi-Fi du boîtier et sélectionnez Point d'accès.",
                color = Color(0xFFE65100),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp
            )
        }
    }
    /**
     * Neutral variant: the icon is tinted Color.Gray, the text uses onSurfaceVariant, and no
     * lineHeight is set, so the default line spacing applies.
     */
    internal val noLocalProfileInfo: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Gray
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Aucun profil local sélectionné. Sélectionnez un profil local pour configurer un boîtier.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
    /**
     * The length ranges in these labels (0 to 32, 8 to 63, 1 to 64 characters) are only shown to
     * the user; nothing in this object enforces them.
     */
    internal val routerSsidLabel: @Composable () -> Unit = {
        Text("SSID Wi-Fi du routeur (0 à 32 car.)")
    }
    internal val routerSsidPlaceholder: @Composable () -> Unit = {
        Text("Nom du réseau Wi-Fi local")
    }
    internal val routerPasswordLabel: @Composable () -> Unit = {
        Text("Mot de passe Wi-Fi du routeur (CFG+W)")
    }
    /**
     * States the two accepted forms, 8 to 63 characters or empty for an open network, as hint text
     * only.
     */
    internal val routerPasswordPlaceholder: @Composable () -> Unit = {
        Text("8 à 63 car. ou vide si réseau ouvert")
    }
    /**
     * The label and the supporting text describe a single value used both as the API token and as
     * the box's access point password. Supporting text is shown below the field, while the label
     * sits on it.
     */
    internal val apiTokenLabel: @Composable () -> Unit = {
        Text("Jeton API & Mot de passe AP du boîtier (CFG+T)")
    }
    internal val apiTokenSupportingText: @Composable () -> Unit = {
        Text("8 à 63 caractères (sans +, /, #, espace)")
    }
    /**
     * Pairs a 16 dp icon with SemiBold 12 sp text. SemiBold appears only here and in
     * applyTokenOnlyButtonContent and applyMqttCaOnlyButtonContent, which marks the three buttons
     * that write to or save the token and MQTT settings.
     */
    internal val saveTokenOnPhoneButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "Enregistrer le jeton sur ce téléphone",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * At 11 sp with a 15 sp line height, this is the smallest text in the object, used for a long
     * multi-line note; the leading Unicode escapes render as a symbol.
     */
    internal val tokenSecurityNote: @Composable () -> Unit = {
        Text(
            "\u2139\ufe0f Note de sécurité : Le firmware V88 utilise cette valeur pour le jeton d'authentification API et comme mot de passe du point d'accès Wi-Fi (AP) du boîtier. Le mot de passe de votre box/routeur est distinct ci-dessus.",
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
    /**
     * This is the only button content whose icon sets an explicit tint (TealPrimary); the other
     * button icons inherit the button's content color. The 24-character figure in the text is
     * descriptive only, because no token is generated here.
     */
    internal val generateTokenButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TealPrimary
        )
        Spacer(Modifier.width(6.dp))
        Text("Générer un jeton aléatoire sécurisé (24 car.)", fontSize = 12.sp)
    }
    internal val applyTokenOnlyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "Appliquer uniquement le jeton au module",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    internal val mqttHostLabel: @Composable () -> Unit = {
        Text("Hôte MQTT (1 à 64 car.)")
    }
    internal val mqttHostPlaceholder: @Composable () -> Unit = {
        Text("ex: mqtt.example ou adresse IP/domaine")
    }
    internal val mqttUserLabel: @Composable () -> Unit = {
        Text("Utilisateur MQTT (MQTT_USER)")
    }
    internal val mqttUserPlaceholder: @Composable () -> Unit = {
        Text("Utilisateur MQTT (ex: mqttuser)")
    }
    internal val mqttPasswordLabel: @Composable () -> Unit = {
        Text("Mot de passe MQTT")
    }
    /**
     * The text tells the user that an empty password keeps the stored one; this lambda only
     * displays that rule.
     */
    internal val mqttPasswordPlaceholder: @Composable () -> Unit = {
        Text("Laisser vide pour ne pas modifier")
    }
    /**
     * The 16 sp line height keeps the wrapped lines of this long label compact.
     */
    internal val saveMqttDraftButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "Enregistrer le brouillon MQTT local (Profil téléphone)",
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
    internal val chooseCaFileButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.FileUpload, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Choisir un fichier", fontSize = 12.sp)
    }
    internal val caPemLabel: @Composable () -> Unit = {
        Text("Texte PEM du certificat CA")
    }
    /**
     * The escaped newlines split the placeholder into three lines, showing the PEM begin and end
     * markers around an elided body. As a placeholder it is never inserted into the field.
     */
    internal val caPemPlaceholder: @Composable () -> Unit = {
        Text("-----BEGIN CERTIFICATE-----\n...\n-----END CERTIFICATE-----")
    }
    internal val applyMqttCaOnlyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Cloud, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "Appliquer uniquement les paramètres MQTT / CA",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * This content and factoryResetButtonContent set no font size, so their long texts take the
     * button's default text style and may wrap.
     */
    internal val cancelPendingChangesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Cancel, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Annuler les modifications en attente (CFG+CANCEL)")
    }
    internal val factoryResetButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Revenir aux valeurs d'usine du firmware (CFG+DEFAULT)")
    }
    /**
     * The 1 to 600 s range is display text only.
     */
    internal val maxMotorDurationLabel: @Composable () -> Unit = {
        Text("Durée max moteur (1 à 600 s)")
    }
    /**
     * Text-only button contents have no icon or spacer; the RowScope receiver only hosts the Text.
     */
    internal val applyDurationButtonContent: @Composable RowScope.() -> Unit = {
        Text("Appliquer la durée")
    }
    internal val motorModeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Mode Moteur")
    }
    internal val lightingModeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Mode Éclairage")
    }
    internal val restartButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.RestartAlt, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Redémarrer")
    }
    internal val resetButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Réinitialiser")
    }
    /**
     * An empty lambda that emits nothing. Passing it fills a required composable slot, such as a
     * dialog confirm button, without drawing anything.
     */
    internal val noConfirmButton: @Composable () -> Unit = {}
    internal val finishButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Terminer")
    }
    /**
     * The success title sets no color. The error and unreachable titles use StopRed, which is
     * resolved when the lambda runs.
     */
    internal val configurationSuccessTitle: @Composable () -> Unit = {
        Text("Configuration réussie")
    }
    internal val configurationSuccessText: @Composable () -> Unit = {
        Text("Réponse de sauvegarde reçue et module de nouveau joignable. Profil enregistré sur ce téléphone.")
    }
    internal val closeErrorButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
    internal val configurationErrorTitle: @Composable () -> Unit = {
        Text("Erreur de configuration", color = StopRed)
    }
    internal val restorePreviousProfileButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Restaurer le profil précédent sur ce téléphone")
    }
    internal val retryDetectionButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Réessayer la détection")
    }
    internal val moduleUnreachableTitle: @Composable () -> Unit = {
        Text("Module non joignable", color = StopRed, fontWeight = FontWeight.Bold)
    }
    /**
     * Confirm and dismiss labels for the token-generation dialog. The several "Annuler" lambdas
     * are separate instances with identical content, so changing that wording means editing each
     * one.
     */
    internal val generateTokenConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Générer")
    }
    internal val generateTokenDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    internal val generateTokenTitle: @Composable () -> Unit = {
        Text("Générer un nouveau jeton ?")
    }
    /**
     * Paragraphs are separated by \n\n inside a single Text, so the dialog body shows blank lines
     * between them without extra layout.
     */
    internal val generateTokenText: @Composable () -> Unit = {
        Text("Ce jeton servira de clé d'authentification API locale et de mot de passe du point d'accès Wi-Fi propre au module (AP).\n\nAttention : ce n'est PAS le mot de passe de votre box Wi-Fi.\n\nÊtes-vous sûr de vouloir remplacer la valeur actuelle par un jeton aléatoire de 24 caractères ?")
    }
    internal val apOnlyConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirmer AP seul")
    }
    internal val apOnlyDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    internal val apOnlyTitle: @Composable () -> Unit = {
        Text("Mode Point d'accès seul")
    }
    /**
     * The xxxxxx in the network name is literal text shown to the user; no value is filled in
     * here.
     */
    internal val apOnlyText: @Composable () -> Unit = {
        Text("En activant ce mode, le module effacera la connexion au routeur Wi-Fi domestique et restera uniquement accessible via son propre point d'accès Wi-Fi direct (MVR86-xxxxxx).")
    }
    /**
     * First step of a two-step factory reset: its confirm label ends with an ellipsis, and the
     * factoryResetLast* lambdas hold the texts of the final dialog.
     */
    internal val factoryResetContinueLabel: @Composable RowScope.() -> Unit = {
        Text("Continuer...")
    }
    internal val factoryResetDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    internal val factoryResetTitle: @Composable () -> Unit = {
        Text("Retour aux valeurs d'usine ?", color = StopRed)
    }
    internal val factoryResetText: @Composable () -> Unit = {
        Text("Cette commande va effacer tous les paramètres distants en mémoire flash et restaurer les valeurs compilées dans le firmware du module.")
    }
    internal val factoryResetLastConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirmer et réinitialiser")
    }
    internal val factoryResetLastDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    /**
     * The final title is both StopRed and Bold, a stronger emphasis than factoryResetTitle, which
     * is only StopRed.
     */
    internal val factoryResetLastTitle: @Composable () -> Unit = {
        Text("Dernière confirmation", color = StopRed, fontWeight = FontWeight.Bold)
    }
    internal val factoryResetLastText: @Composable () -> Unit = {
        Text("Confirmez-vous définitivement la réinitialisation matérielle d'usine (CFG+DEFAULT) ? Les identifiants réseau distants seront effacés.")
    }
    internal val restartResetDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    /**
     * The token, MQTT/CA and global apply dialogs share the "Confirmer et redémarrer" wording,
     * which tells the user that confirming leads to a module restart.
     */
    internal val applyTokenConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirmer et redémarrer")
    }
    internal val applyTokenDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    internal val applyTokenTitle: @Composable () -> Unit = {
        Text("Appliquer le jeton au module ?")
    }
    internal val applyMqttConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirmer et redémarrer")
    }
    internal val applyMqttDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    internal val applyMqttTitle: @Composable () -> Unit = {
        Text("Appliquer les paramètres MQTT / CA ?")
    }
    internal val applyGlobalConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Confirmer et redémarrer")
    }
    internal val applyGlobalDismissLabel: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }
    internal val applyGlobalTitle: @Composable () -> Unit = {
        Text("Appliquer la configuration globale ?")
    }
}
