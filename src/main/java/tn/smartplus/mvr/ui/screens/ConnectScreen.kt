/*
 * Renders the account tab and the three dialogs that sit behind it, all driven by MvrViewModel.
 * The main screen collects the view model's flows for session, client, busy flag, message,
 * connection mode and transport. It keeps the login form text and three dialog flags in remembered
 * local state. Each flag opens RegisterDialog, ForgotPasswordDialog or ActivateAccountDialog, and
 * each dialog closes itself through an onClose callback that clears its flag. The dialogs keep
 * their own busy, error and result state. They call view-model methods that return a Result from a
 * coroutine in the composition's scope, read the outcome with onSuccess and onFailure, and clear
 * busy in a finally block.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tn.smartplus.mvr.model.ConnectionMode
import tn.smartplus.mvr.network.SessionState
import tn.smartplus.mvr.ui.theme.TealPrimary
import tn.smartplus.mvr.viewmodel.MvrViewModel
import tn.smartplus.mvr.viewmodel.errorText

/**
 * Connexion tab: the account (login, or name and email with sync and logout), the dialogs that
 * create, activate and recover an account, and the connection path.
 */
@Composable
fun ConnectScreen(viewModel: MvrViewModel) {
    // Each collectAsState subscribes to a view-model flow and recomposes the screen when it emits.
    // The screen never writes these values; it only calls view-model methods and waits for the new
    // state to come back through the flows.
    val sessionState by viewModel.sessionState.collectAsState()
    val currentClient by viewModel.currentClient.collectAsState()
    val isBusy by viewModel.isBusy.collectAsState()
    val message by viewModel.message.collectAsState()
    val connectionMode by viewModel.connectionMode.collectAsState()
    val activeTransport by viewModel.activeTransport.collectAsState()

    // The form state uses remember, not rememberSaveable. It survives recomposition but is lost
    // when the screen leaves the composition, so the typed email and password reach the view model
    // only when the button is pressed.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Each flag is set only by its TextButton in the login form and cleared only by the matching
    // dialog's onClose, so a dialog stays open until it closes itself.
    var showRegister by remember { mutableStateOf(false) }
    var showForgot by remember { mutableStateOf(false) }
    var showActivate by remember { mutableStateOf(false) }

    // verticalScroll is applied before padding, so the 16dp padding scrolls with the content
    // instead of framing a fixed viewport.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switched on the session state, not on currentClient: on RECONNECT_REQUIRED the
                // client is kept, yet the form must come back.
                if (sessionState == SessionState.AUTHENTICATED) {
                    // When currentClient or its field is null, orEmpty shows an empty line rather
                    // than the text "null".
                    Text(currentClient?.nom.orEmpty(), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(currentClient?.email.orEmpty(), color = Color.Gray)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two buttons split the row evenly through weight(1f). Both are
                        // disabled while isBusy, so neither a sync nor a logout can start during
                        // an operation the view model flags as busy.
                        OutlinedButton(
                            onClick = { viewModel.syncCloud() },
                            enabled = !isBusy,
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsConnectScreen.syncButtonLabel
                        )
                        OutlinedButton(
                            onClick = { viewModel.logout() },
                            enabled = !isBusy,
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletonsConnectScreen.logoutButtonLabel
                        )
                    }
                } else {
                    // Nothing is validated here; the raw field text is passed to login as typed,
                    // including an empty string.
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = ComposableSingletonsConnectScreen.emailAccountLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = ComposableSingletonsConnectScreen.passwordLabel,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The view model checks the password with isValidLoginPassword before sending.
                    Button(
                        onClick = { viewModel.login(email, password) },
                        enabled = !isBusy,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // While isBusy, the label becomes an 18dp spinner, and the button is
                        // disabled at the same time, so a second login cannot be sent.
                        if (isBusy) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Se connecter")
                        }
                    }
                    // These buttons only set dialog flags. The dialogs themselves are composed at
                    // the end of ConnectScreen, outside both cards.
                    TextButton(onClick = { showRegister = true }, content = ComposableSingletonsConnectScreen.createAccountButtonLabel)
                    TextButton(onClick = { showForgot = true }, content = ComposableSingletonsConnectScreen.forgotPasswordButtonLabel)
                    TextButton(onClick = { showActivate = true }, content = ComposableSingletonsConnectScreen.activateWithEmailCodeButtonLabel)
                }
                // The view model's message is shown under either branch, logged in or not, always
                // in the error colour whatever its content.
                message?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Chemin de connexion", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per ConnectionMode value, in declaration order. A chip is selected
                    // when it equals the collected mode, so a tap shows as selected only after
                    // setConnectionMode updates that flow.
                    ConnectionMode.values().forEach { mode ->
                        FilterChip(
                            selected = connectionMode == mode,
                            onClick = { viewModel.setConnectionMode(mode) },
                            label = { Text(mode.label) }
                        )
                    }
                }
                // activeTransport comes from its own flow, so this line can differ from the mode
                // chip that is selected.
                Text("Transport actif : ${activeTransport.label}", color = TealPrimary, fontSize = 13.sp)
            }
        }
    }

    // Each dialog exists only while its flag is true. Closing it discards all of its remembered
    // fields, so a reopened dialog starts empty at its first step.
    if (showRegister) RegisterDialog(viewModel, onClose = { showRegister = false })
    if (showForgot) ForgotPasswordDialog(viewModel, onClose = { showForgot = false })
    if (showActivate) ActivateAccountDialog(viewModel, onClose = { showActivate = false })
}

/**
 * Used by both the register and the reset dialogs. Each compares password and confirmation with !=
 * on click, not while the user types.
 */
private const val PASSWORD_MISMATCH = "Les deux mots de passe ne correspondent pas."

/**
 * A masked, single-line, full-width field with the password keyboard; the caller supplies the
 * label composable.
 */
@Composable
private fun PasswordField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}

/** Name, email, password and confirmation → register; only a 202 reaches the done state. */
@Composable
private fun RegisterDialog(viewModel: MvrViewModel, onClose: () -> Unit) {
    // The scope is tied to the dialog's composition, so a request in flight is cancelled if the
    // dialog leaves the composition. Its finally block still runs, but on state nobody reads any
    // more.
    val scope = rememberCoroutineScope()
    var nom by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // busy disables the create button from the click until the request ends. done holds the
    // server's message, and once it is non-null it hides the form and swaps in the back button.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (done != null) {
                Button(onClick = onClose, content = ComposableSingletonsConnectScreen.backToLoginButtonLabel)
            } else {
                Button(
                    onClick = {
                        // A mismatch is refused here, before any request.
                        if (password != confirm) {
                            // The mismatch sets the error and returns before busy is set, so the
                            // button stays enabled and the fields stay as typed for another try.
                            error = PASSWORD_MISMATCH
                            return@Button
                        }
                        busy = true
                        error = null
                        scope.launch {
                            // finally re-enables the button after success, after failure, or on
                            // cancellation.
                            try {
                                // register yields a Result. onSuccess stores its message as the
                                // done text, and onFailure turns the throwable into a displayable
                                // string with errorText.
                                viewModel.register(nom, email, password)
                                    .onSuccess { done = it.message }
                                    .onFailure { error = errorText(it) }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy
                ) { Text("Créer le compte") }
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletonsConnectScreen.cancelButtonLabel) },
        title = ComposableSingletonsConnectScreen.createAccountTitleRow,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Once done is set, the inputs disappear, leaving only the message and the back
                // button.
                if (done == null) {
                    OutlinedTextField(
                        value = nom,
                        onValueChange = { nom = it },
                        label = ComposableSingletonsConnectScreen.fullNameLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = ComposableSingletonsConnectScreen.emailLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Password and confirmation are separate states, compared only when the create
                    // button is clicked.
                    PasswordField(password, { password = it }, ComposableSingletonsConnectScreen.registerPasswordLabel)
                    PasswordField(confirm, { confirm = it }, ComposableSingletonsConnectScreen.confirmPasswordLabel)
                }
                done?.let { Text(it, color = TealPrimary) }
                // error is cleared at every new attempt, so it only ever shows the latest failure.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }
    )
}

/**
 * Step 1: the account's email → forgotPassword (202). Step 2: the emailed code, the new password
 * and its confirmation → resetPassword.
 */
@Composable
private fun ForgotPasswordDialog(viewModel: MvrViewModel, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Step 1 asks for the email, and step 2 for the code and the new password. The done flag
    // overrides both.
    var step by remember { mutableStateOf(1) }
    var email by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // info carries the server's step 1 message into step 2, and later the success text. error is
    // cleared at each attempt.
    var info by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            when {
                // Checked in order, with done first, so a finished reset never shows a step button
                // even though step is still 2.
                done -> Button(onClick = onClose, content = ComposableSingletonsConnectScreen.backToLoginResetLabel)
                step == 1 -> Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // On success the dialog moves to step 2 and keeps the message. On
                                // failure, step stays 1 and the error is shown under the email
                                // field.
                                viewModel.forgotPassword(email)
                                    .onSuccess {
                                        info = it.message
                                        step = 2
                                    }
                                    .onFailure { error = errorText(it) }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy
                ) { Text("Envoyer le code") }
                else -> Button(
                    onClick = {
                        if (password != confirm) {
                            // The same local check as in registration: on a mismatch nothing is
                            // sent and busy stays false.
                            error = PASSWORD_MISMATCH
                            return@Button
                        }
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // Only the token and the new password are sent. The step 1 email
                                // is not used, so someone who jumped straight to step 2 can still
                                // reset with a code.
                                viewModel.resetPassword(token, password)
                                    .onSuccess {
                                        // A fixed success text replaces the step 1 server message
                                        // in info.
                                        info = "Mot de passe modifié. Connectez-vous avec le nouveau mot de passe."
                                        done = true
                                    }
                                    .onFailure { error = errorText(it) }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy
                ) { Text("Réinitialiser") }
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletonsConnectScreen.closeButtonLabel) },
        title = { Text(if (step == 1) "Mot de passe oublié" else "Réinitialiser le mot de passe", fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Step 1 inputs. The button below jumps to step 2 without any request and clears
                // only the error, so an earlier info text stays visible.
                if (!done && step == 1) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = ComposableSingletonsConnectScreen.emailOfAccountLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    TextButton(
                        onClick = {
                            error = null
                            step = 2
                        },
                        content = ComposableSingletonsConnectScreen.alreadyHaveCodeButtonLabel
                    )
                } else if (!done) {
                    // The email, token and password states persist across moves between steps,
                    // because going back resets only error, info and step.
                    OutlinedTextField(
                        value = token,
                        onValueChange = { token = it },
                        label = ComposableSingletonsConnectScreen.tokenOrEmailCodeLabel,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    PasswordField(password, { password = it }, ComposableSingletonsConnectScreen.newPasswordLabel)
                    PasswordField(confirm, { confirm = it }, ComposableSingletonsConnectScreen.confirmNewPasswordLabel)
                    // Going back also clears info, so the previous server message does not linger
                    // over the email field.
                    TextButton(
                        onClick = {
                            error = null
                            info = null
                            step = 1
                        },
                        content = ComposableSingletonsConnectScreen.resendCodeButtonLabel
                    )
                }
                // info appears in the theme colour and error in the error colour. Both can show at
                // once in step 2 if the reset fails after step 1 succeeded.
                info?.let { Text(it, color = TealPrimary) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }
    )
}

/** The code received by email → verifyEmail; afterwards "Se connecter" returns to the form. */
@Composable
private fun ActivateAccountDialog(viewModel: MvrViewModel, onClose: () -> Unit) {
    // Like the other dialogs, the request is cancelled if the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // done is set only by a successful verifyEmail. It swaps the field for the success text and
    // the confirm button for one that closes the dialog.
    var done by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (done) {
                Button(onClick = onClose, content = ComposableSingletonsConnectScreen.loginButtonLabel)
            } else {
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // The code is sent as typed, with no emptiness or length check
                                // here. On failure the field stays, so the user can correct the
                                // code and retry.
                                viewModel.verifyEmail(code)
                                    .onSuccess { done = true }
                                    .onFailure { error = errorText(it) }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy
                ) { Text("Activer") }
            }
        },
        dismissButton = { TextButton(onClick = onClose, content = ComposableSingletonsConnectScreen.closeActivateButtonLabel) },
        title = ComposableSingletonsConnectScreen.activateAccountTitleRow,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (done) {
                    Text("Compte activé. Vous pouvez vous connecter.", color = TealPrimary)
                } else {
                    // The number keyboard only suggests digits. The value is not filtered, so
                    // pasted non-digit text still reaches verifyEmail.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = ComposableSingletonsConnectScreen.emailVerificationCodeLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The error shows under the field and is cleared at the next attempt.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }
    )
}
