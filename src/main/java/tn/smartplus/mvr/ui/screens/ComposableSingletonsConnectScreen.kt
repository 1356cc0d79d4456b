/*
 * Holds the fixed icon-and-text content lambdas for the connect screen's buttons, text-field
 * labels and dialog titles. Each lambda is stored once in an object, so every recomposition
 * receives the same lambda instance. Lambdas with a RowScope receiver match the content slot shape
 * of Material 3 buttons. Plain () -> Unit lambdas match label and title slots. None takes
 * parameters or reads state, so the output depends only on the literals and the theme colour
 * TealPrimary.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tn.smartplus.mvr.ui.theme.TealPrimary

/**
 * Singleton composable lambdas used by ConnectScreen.
 */
object ComposableSingletonsConnectScreen {
    /**
     * Draws a 16 dp icon, a 6 dp gap, then 12 sp text. contentDescription is null, so screen
     * readers announce only the text, which already names the action.
     */
    val syncButtonLabel: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Sync,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("Synchroniser", fontSize = 12.sp)
        }

    /**
     * Uses the same sizes as syncButtonLabel (16 dp icon, 6 dp gap, 12 sp text), so change both
     * together to keep them matching.
     */
    val logoutButtonLabel: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Logout,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("Déconnexion", fontSize = 12.sp)
        }

    val emailAccountLabel: @Composable () -> Unit = { Text("Adresse email du compte") }

    val passwordLabel: @Composable () -> Unit = { Text("Mot de passe") }

    /**
     * Both the icon and the text set TealPrimary explicitly, because a Text color argument
     * overrides the content colour the enclosing button would supply. The gap here is 4 dp, not
     * the 6 dp used by the labels above.
     */
    val createAccountButtonLabel: @Composable RowScope.() -> Unit = {
                    Icon(
                        Icons.Default.PersonAdd,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = TealPrimary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Créer un compte", color = TealPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }

    val forgotPasswordButtonLabel: @Composable RowScope.() -> Unit = {
                    Icon(
                        Icons.Default.LockReset,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = TealPrimary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Mot de passe oublié ?", color = TealPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }

    /**
     * Uses a 15 dp icon and 11 sp gray text, one step smaller than the 16 dp and 12 sp teal labels
     * above.
     */
    val activateWithEmailCodeButtonLabel: @Composable RowScope.() -> Unit = {
                    Icon(
                        Icons.Default.MarkEmailRead,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = Color.Gray,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Activer mon compte avec un code reçu par email", color = Color.Gray, fontSize = 11.sp)
                }

    /**
     * Has the same text as backToLoginResetLabel but is a separate instance, so editing one string
     * leaves the other unchanged.
     */
    val backToLoginButtonLabel: @Composable RowScope.() -> Unit = { Text("Retour à la connexion") }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

    /**
     * Is wrapped in its own Row because a plain () -> Unit slot gives no row layout.
     * CenterVertically centres the default-sized icon against the 17 sp bold title.
     */
    val createAccountTitleRow: @Composable () -> Unit = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null, tint = TealPrimary)
                    Spacer(Modifier.width(8.dp))
                    Text("Créer un compte SmartPlus", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

    /**
     * The 1 to 150 character range is only stated in the label text; nothing here checks it.
     */
    val fullNameLabel: @Composable () -> Unit = { Text("Nom complet (1 à 150 car.)") }

    val emailLabel: @Composable () -> Unit = { Text("Adresse email") }

    /**
     * Has the same text as passwordLabel but is kept as a separate value, so the two fields can be
     * relabelled independently.
     */
    val registerPasswordLabel: @Composable () -> Unit = { Text("Mot de passe") }

    val confirmPasswordLabel: @Composable () -> Unit = { Text("Confirmer le mot de passe") }

    val backToLoginResetLabel: @Composable RowScope.() -> Unit = { Text("Retour à la connexion") }

    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Fermer") }

    val emailOfAccountLabel: @Composable () -> Unit = { Text("Adresse email de votre compte") }

    /**
     * The arrow is part of the literal string, not an icon, so it follows the 12 sp font size and
     * the teal colour.
     */
    val alreadyHaveCodeButtonLabel: @Composable RowScope.() -> Unit = {
                Text("J'ai déjà reçu mon code →", color = TealPrimary, fontSize = 12.sp)
            }

    val tokenOrEmailCodeLabel: @Composable () -> Unit = { Text("Jeton ou code reçu par email") }

    val newPasswordLabel: @Composable () -> Unit = { Text("Nouveau mot de passe") }

    val confirmNewPasswordLabel: @Composable () -> Unit = { Text("Confirmer le mot de passe") }

    /**
     * Here the leading arrow is also plain text, drawn in gray at 12 sp like the rest of the
     * label.
     */
    val resendCodeButtonLabel: @Composable RowScope.() -> Unit = { Text("← Renvoyer un code", color = Color.Gray, fontSize = 12.sp) }

    val loginButtonLabel: @Composable RowScope.() -> Unit = { Text("Se connecter") }

    val closeActivateButtonLabel: @Composable RowScope.() -> Unit = { Text("Fermer") }

    /**
     * Has the same structure as createAccountTitleRow with a different icon and title, so keep
     * their sizes in step.
     */
    val activateAccountTitleRow: @Composable () -> Unit = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.MarkEmailRead, contentDescription = null, tint = TealPrimary)
                    Spacer(Modifier.width(8.dp))
                    Text("Activer mon compte", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }

    val emailVerificationCodeLabel: @Composable () -> Unit = { Text("Code de vérification email") }
}
