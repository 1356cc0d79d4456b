/*
 * Renders the settings tab from the view model's state flows: a message banner, a local-profile
 * card, a cloud-parameters card shown only while a cloud module is selected, and a
 * device-configuration card whose controls appear only over the local transport with a profile
 * selected. Form fields live in remembered local state seeded from the profile, the saved MQTT
 * draft and the module status, and they are reseeded, losing any typing, whenever their remember
 * keys change. Device actions needing confirmation go through openMaintenanceDialog, which stores
 * the view model's maintenance target before the dialog opens, and the confirm handlers pass that
 * stored target back. Below the cards, one dialog follows v88ConfigState and another follows the
 * local dialog choice, so both can show at once.
 */
package tn.smartplus.mvr.ui.screens

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.MaintenanceDialogPolicy
import tn.smartplus.mvr.model.MvrModule
import tn.smartplus.mvr.model.PendingLocalV88Target
import tn.smartplus.mvr.ui.theme.TealPrimary
import tn.smartplus.mvr.viewmodel.MvrViewModel
import tn.smartplus.mvr.viewmodel.V88ConfigState

/** The confirmation dialogs of the device card; the V88 outcome dialogs follow the view model. */
private enum class SettingsDialog {
    /**
     * FACTORY_RESET_LAST is reached only from FACTORY_RESET's confirm button, so a factory reset
     * always takes two confirmations. RESTART and RESET share one dialog.
     */
    GENERATE_TOKEN, AP_ONLY, FACTORY_RESET, FACTORY_RESET_LAST, RESTART, RESET, APPLY_TOKEN, APPLY_MQTT, APPLY_GLOBAL
}

/** The first value that is neither null nor empty, or "". */
private fun firstFilled(vararg values: String?): String = values.firstOrNull { !it.isNullOrEmpty() } ?: ""

/**
 * Settings tab: the phone's local profiles, the selected cloud module's parameters, and the
 * module's own configuration over its access point (staged V88 flow).
 */
@Composable
fun SettingsScreen(viewModel: MvrViewModel) {
    // Each collected flow triggers a recomposition when it emits, which can reseed the form fields
    // whose remember keys depend on it.
    val isBusy by viewModel.isBusy.collectAsState()
    val activeModule by viewModel.activeModule.collectAsState()
    val activeCloudModule by viewModel.activeCloudModule.collectAsState()
    val activeTransport by viewModel.activeTransport.collectAsState()
    val status by viewModel.status.collectAsState()
    val message by viewModel.message.collectAsState()
    val cloudParameters by viewModel.cloudParameters.collectAsState()
    val v88ConfigState by viewModel.v88ConfigState.collectAsState()
    val v88StepLabel by viewModel.v88StepLabel.collectAsState()
    val v88Error by viewModel.v88Error.collectAsState()
    val mqttDraft by viewModel.mqttDraft.collectAsState()

    val module = activeModule
    val isCloudActive = activeCloudModule != null
    // A single flag that enables most maintenance buttons on the device card. The AP-only checkbox
    // and the factory reset button each add their own policy check.
    val canMaintain = MaintenanceDialogPolicy.canInitiateMaintenance(activeTransport, module, isCloudActive, isBusy)

    // The device form's values start from the profile, its draft and the module's status.
    var ssid by remember(module, status?.ssid) { mutableStateOf(firstFilled(module?.wifiSsid, status?.ssid)) }
    // The argument order sets the priority: the draft's password wins over the profile's. An empty
    // string counts as unfilled, so with a draft password "" and a profile password "abc" the
    // field starts as "abc".
    var routerPassword by remember(module, mqttDraft) { mutableStateOf(firstFilled(mqttDraft?.wifiPassword, module?.wifiPassword)) }
    // Reset to false on each profile change. It becomes true only after the AP_ONLY dialog is
    // confirmed and the view model accepts it.
    var apOnly by remember(module) { mutableStateOf(false) }
    // Seeded from the profile's saved token. Generating a token only replaces this local value
    // until it is applied or saved.
    var token by remember(module) { mutableStateOf(module?.apiToken ?: "") }
    var mqttHost by remember(module, mqttDraft) { mutableStateOf(firstFilled(mqttDraft?.mqttHost, module?.mqttHost)) }
    // The status's MQTT user is the last fallback, after the draft and the profile. Because it is
    // also a remember key, a new status value reseeds the field and drops any edit in progress.
    var mqttUser by remember(module, mqttDraft, status?.muser) {
        mutableStateOf(firstFilled(mqttDraft?.mqttUser, module?.mqttUser, status?.muser))
    }
    // Never pre-filled. It starts empty on every module or draft change, and the APPLY_MQTT dialog
    // reports an empty value as "mot de passe inchangé".
    var mqttPassword by remember(module, mqttDraft) { mutableStateOf("") }
    // Only the draft supplies a starting PEM. The profile and the status are not used here.
    var caPem by remember(module, mqttDraft) { mutableStateOf(mqttDraft?.caCertPem ?: "") }
    // Falls back to 10 when the status has no run time, so the field shows "10". A new runSeconds
    // value overwrites whatever was typed.
    var duration by remember(status?.runSeconds) { mutableStateOf((status?.runSeconds ?: 10L).toString()) }

    // Null means no confirmation dialog is shown.
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    // Holds the target captured when a maintenance dialog opened, so the action acts on that
    // target even if the view model's target changes before the user confirms.
    var target by remember { mutableStateOf<PendingLocalV88Target?>(null) }
    // The target is assigned before the dialog so it is already set when the dialog first
    // composes. GENERATE_TOKEN skips this function because its confirm does not use the target.
    fun openMaintenanceDialog(which: SettingsDialog) {
        target = viewModel.maintenanceTarget()
        dialog = which
    }

    // Read during composition because the result callback below runs outside composition and
    // cannot read composition locals.
    val context = LocalContext.current
    // A cancelled picker leaves data null, which ends the callback without touching the field.
    val caPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        // Any exception while opening or reading the file turns into null bytes instead of
        // escaping the callback.
        val bytes = try {
            // A null stream gives null bytes, and use closes the stream after reading.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
        // The view model validates the bytes; a null result keeps the PEM already in the field.
        viewModel.readCaCertificate(bytes)?.let { caPem = it }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The banner appears only while the view model holds a message, and it sits above all
        // cards.
        message?.let { text ->
            Surface(color = TealPrimary.copy(alpha = 0.12f), shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                Text(text, modifier = Modifier.padding(12.dp), fontSize = 13.sp)
            }
        }

        // ── Local profile ──
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (module != null) "Profil local : ${module.name}" else "Profil local",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Adding a profile is blocked only while busy; it does not depend on a profile
                    // being selected.
                    IconButton(onClick = { viewModel.addModule() }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.addModuleIcon)
                }
                if (module == null) {
                    Text(
                        "Aucun profil sélectionné : ajoutez-en un ou choisissez-le dans l'onglet Commande.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                } else {
                    // These fields are remembered inside the non-null branch and keyed on the
                    // module, so switching profiles reseeds them, and clearing the selection
                    // discards their state.
                    var name by remember(module) { mutableStateOf(module.name) }
                    var id by remember(module) { mutableStateOf(module.id) }
                    var output1 by remember(module) { mutableStateOf(module.output1Name) }
                    var output2 by remember(module) { mutableStateOf(module.output2Name) }
                    OutlinedTextField(name, { name = it }, label = ComposableSingletonsSettingsScreen.customNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(id, { id = it }, label = ComposableSingletonsSettingsScreen.moduleIdLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(
                        output1, { output1 = it },
                        label = ComposableSingletonsSettingsScreen.output1NameLabel, placeholder = ComposableSingletonsSettingsScreen.output1NamePlaceholder,
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        output2, { output2 = it },
                        label = ComposableSingletonsSettingsScreen.output2NameLabel, placeholder = ComposableSingletonsSettingsScreen.output2NamePlaceholder,
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Saves the edited name, id and both output names together. Nothing is
                        // stored until this button is pressed.
                        Button(
                            onClick = { viewModel.saveModuleLabels(name, id, output1, output2) },
                            enabled = !isBusy,
                            content = ComposableSingletonsSettingsScreen.saveLabelsButtonContent
                        )
                        // Deletes by the profile's uid, not by the id typed in the field above, so
                        // unsaved id edits do not change which profile is removed.
                        OutlinedButton(onClick = { viewModel.deleteModule(module.uid) }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.deleteModuleButtonContent)
                        IconButton(onClick = { viewModel.reloadModules() }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.reloadModulesIcon)
                    }
                }
            }
        }

        // ── Cloud module parameters ──
        val cloud = activeCloudModule
        if (cloud != null) {
            // Loads the parameters once per cloud module id. Selecting another module cancels and
            // restarts the effect with the new id.
            LaunchedEffect(cloud.id) { viewModel.loadCloudParameters(cloud.id) }
            val canEdit = cloud.peutConfigurer
            // Parameters left over from a previously selected module are ignored until the load
            // for this id arrives, so the fields stay empty and disabled meanwhile.
            val params = cloudParameters?.takeIf { it.moduleId == cloud.id }
            // Keyed on the params object, so each reload that yields new parameters replaces any
            // unsaved edits in these four fields.
            var output1 by remember(params) { mutableStateOf(params?.nomSortie1 ?: "") }
            var output2 by remember(params) { mutableStateOf(params?.nomSortie2 ?: "") }
            var equipment by remember(params) { mutableStateOf(params?.typeEquipement ?: "") }
            var timeZone by remember(params) { mutableStateOf(params?.fuseauHoraire ?: "") }
            // Editing needs both the configure right and loaded parameters for this module.
            val fieldsEnabled = canEdit && params != null
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Paramètres du module Cloud #${cloud.id}", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // Shown only when the module cannot be configured, in addition to the fields
                    // being disabled.
                    if (!canEdit) {
                        Surface(color = Color(0xFFFFF3E0), shape = RoundedCornerShape(8.dp), content = ComposableSingletonsSettingsScreen.readOnlyWarningText)
                    }
                    OutlinedTextField(
                        output1, { output1 = it }, enabled = fieldsEnabled,
                        label = ComposableSingletonsSettingsScreen.cloudOutput1Label, placeholder = ComposableSingletonsSettingsScreen.cloudOutput1Placeholder,
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        output2, { output2 = it }, enabled = fieldsEnabled,
                        label = ComposableSingletonsSettingsScreen.cloudOutput2Label, placeholder = ComposableSingletonsSettingsScreen.cloudOutput2Placeholder,
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        equipment, { equipment = it }, enabled = fieldsEnabled,
                        label = ComposableSingletonsSettingsScreen.equipmentTypeLabel, placeholder = ComposableSingletonsSettingsScreen.equipmentTypePlaceholder,
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        timeZone, { timeZone = it }, enabled = fieldsEnabled,
                        label = ComposableSingletonsSettingsScreen.timeZoneLabel, placeholder = ComposableSingletonsSettingsScreen.timeZonePlaceholder,
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    // The version line appears only when a sync status is present.
                    params?.statutSync?.let {
                        Text("Version ${params.version} · $it", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sends the four field values as currently typed, keyed by the cloud
                        // module id.
                        Button(
                            onClick = { viewModel.saveCloudParameters(cloud.id, output1, output2, equipment, timeZone) },
                            enabled = fieldsEnabled && !isBusy,
                            content = ComposableSingletonsSettingsScreen.saveToAccountButtonContent
                        )
                        // Reloading needs no configure right, only an idle view model.
                        OutlinedButton(onClick = { viewModel.loadCloudParameters(cloud.id) }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.reloadCloudParametersButtonContent)
                    }
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(8.dp),
                        content = ComposableSingletonsSettingsScreen.accessPointConfigInfo
                    )
                }
            }
        }

        // ── Device configuration (module's access point) ──
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Configuration du boîtier", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The transport check runs first, so the missing-profile notice shows only over
                // the local transport.
                when {
                    activeTransport != ActiveTransport.LOCAL ->
                        Surface(color = Color(0xFFFFF3E0), shape = RoundedCornerShape(8.dp), content = ComposableSingletonsSettingsScreen.localConnectionWarning)
                    module == null ->
                        Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(8.dp), content = ComposableSingletonsSettingsScreen.noLocalProfileInfo)
                    else -> {
                        Text("Wi-Fi du routeur", fontWeight = FontWeight.SemiBold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Checking does not set the flag directly; it opens the AP_ONLY
                            // confirmation. Unchecking clears it at once with no dialog.
                            Checkbox(
                                checked = apOnly,
                                onCheckedChange = { checked ->
                                    if (checked) openMaintenanceDialog(SettingsDialog.AP_ONLY) else apOnly = false
                                },
                                enabled = MaintenanceDialogPolicy.isApOnlyCheckboxEnabled(activeTransport, module, isCloudActive, isBusy)
                            )
                            Text("Point d'accès seul (sans routeur)", fontSize = 13.sp)
                        }
                        // Disabled in AP-only mode, but the values are kept and are still passed
                        // to applyGlobalConfiguration.
                        OutlinedTextField(
                            ssid, { ssid = it }, enabled = !apOnly,
                            label = ComposableSingletonsSettingsScreen.routerSsidLabel, placeholder = ComposableSingletonsSettingsScreen.routerSsidPlaceholder,
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            routerPassword, { routerPassword = it }, enabled = !apOnly,
                            label = ComposableSingletonsSettingsScreen.routerPasswordLabel, placeholder = ComposableSingletonsSettingsScreen.routerPasswordPlaceholder,
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )

                        Text("Jeton API", fontWeight = FontWeight.SemiBold)
                        OutlinedTextField(
                            token, { token = it },
                            label = ComposableSingletonsSettingsScreen.apiTokenLabel, supportingText = ComposableSingletonsSettingsScreen.apiTokenSupportingText,
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        // Stores the token only on the phone, so it needs no maintenance
                        // permission, just an idle view model.
                        Button(onClick = { viewModel.saveTokenOnPhone(token) }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.saveTokenOnPhoneButtonContent)
                        Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(8.dp), content = ComposableSingletonsSettingsScreen.tokenSecurityNote)
                        // Only swaps the local token field after confirmation. The module receives
                        // it only through the APPLY_TOKEN or APPLY_GLOBAL actions.
                        TextButton(onClick = { dialog = SettingsDialog.GENERATE_TOKEN }, enabled = canMaintain, content = ComposableSingletonsSettingsScreen.generateTokenButtonContent)
                        Button(
                            onClick = { openMaintenanceDialog(SettingsDialog.APPLY_TOKEN) },
                            enabled = canMaintain,
                            content = ComposableSingletonsSettingsScreen.applyTokenOnlyButtonContent
                        )

                        Text("MQTT et certificat CA", fontWeight = FontWeight.SemiBold)
                        OutlinedTextField(
                            mqttHost, { mqttHost = it },
                            label = ComposableSingletonsSettingsScreen.mqttHostLabel, placeholder = ComposableSingletonsSettingsScreen.mqttHostPlaceholder,
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            mqttUser, { mqttUser = it },
                            label = ComposableSingletonsSettingsScreen.mqttUserLabel, placeholder = ComposableSingletonsSettingsScreen.mqttUserPlaceholder,
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            mqttPassword, { mqttPassword = it },
                            label = ComposableSingletonsSettingsScreen.mqttPasswordLabel, placeholder = ComposableSingletonsSettingsScreen.mqttPasswordPlaceholder,
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        // Stores the form as the MQTT draft. If this changes mqttDraft, every
                        // field keyed on it is reseeded, and the MQTT password field goes back to
                        // empty.
                        Button(
                            onClick = { viewModel.saveMqttDraft(mqttHost, mqttUser, mqttPassword, caPem, routerPassword) },
                            enabled = !isBusy,
                            content = ComposableSingletonsSettingsScreen.saveMqttDraftButtonContent
                        )
                        // Shows the CA the module itself reports, which may differ from the PEM
                        // being edited below.
                        status?.let { Text("CA du module : ${it.caDescription}", fontSize = 12.sp) }
                        // The picker accepts any MIME type, so content checking falls to
                        // readCaCertificate.
                        OutlinedButton(
                            onClick = {
                                caPicker.launch(
                                    Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                                )
                            },
                            enabled = !isBusy,
                            content = ComposableSingletonsSettingsScreen.chooseCaFileButtonContent
                        )
                        OutlinedButton(
                            onClick = { viewModel.downloadMqttCa { mqttHost = it.mqttHost; caPem = it.certificate.normalizedPem } },
                            enabled = !isBusy
                        ) { Text("Télécharger le certificat CA") }
                        // The PEM can also be pasted or edited here by hand. Whitespace-only text
                        // counts as no new certificate in the confirmation texts.
                        OutlinedTextField(
                            caPem, { caPem = it },
                            label = ComposableSingletonsSettingsScreen.caPemLabel, placeholder = ComposableSingletonsSettingsScreen.caPemPlaceholder,
                            minLines = 3, modifier = Modifier.fillMaxWidth()
                        )
                        Button(
                            onClick = { openMaintenanceDialog(SettingsDialog.APPLY_MQTT) },
                            enabled = canMaintain,
                            content = ComposableSingletonsSettingsScreen.applyMqttCaOnlyButtonContent
                        )

                        Text("Application et maintenance", fontWeight = FontWeight.SemiBold)
                        // Sends every section at once after confirmation, unlike the per-section
                        // apply buttons above.
                        Button(onClick = { openMaintenanceDialog(SettingsDialog.APPLY_GLOBAL) }, enabled = canMaintain) {
                            Text("Appliquer la configuration globale")
                        }
                        // Runs immediately, without a confirmation dialog.
                        OutlinedButton(onClick = { viewModel.cancelPendingChanges() }, enabled = canMaintain, content = ComposableSingletonsSettingsScreen.cancelPendingChangesButtonContent)
                        // Enabled only when the general maintenance check and the dedicated
                        // factory-reset policy both pass.
                        OutlinedButton(
                            onClick = { openMaintenanceDialog(SettingsDialog.FACTORY_RESET) },
                            enabled = canMaintain && MaintenanceDialogPolicy.isFactoryResetEnabled(),
                            content = ComposableSingletonsSettingsScreen.factoryResetButtonContent
                        )

                        OutlinedTextField(
                            duration, { duration = it },
                            label = ComposableSingletonsSettingsScreen.maxMotorDurationLabel,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        // The text is trimmed and then parsed, so " 30 " gives 30, while "", "abc"
                        // or a number too large for Int give null. The view model decides what a
                        // null means.
                        Button(onClick = { viewModel.applyMotorDuration(duration.trim().toIntOrNull()) }, enabled = canMaintain, content = ComposableSingletonsSettingsScreen.applyDurationButtonContent)
                        // The current mode is the one filled in.
                        val motorMode = status?.interlock != 0
                        // The selected mode uses the default filled colors, and the other mode
                        // uses the muted surface-variant colors.
                        val selected = ButtonDefaults.buttonColors()
                        val other = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The mode changes at once on press, without confirmation. true
                            // selects Motor and false selects Lighting.
                            Button(
                                onClick = { viewModel.setOutputMode(true) },
                                enabled = canMaintain,
                                colors = if (motorMode) selected else other,
                                content = ComposableSingletonsSettingsScreen.motorModeButtonContent
                            )
                            Button(
                                onClick = { viewModel.setOutputMode(false) },
                                enabled = canMaintain,
                                colors = if (motorMode) other else selected,
                                content = ComposableSingletonsSettingsScreen.lightingModeButtonContent
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Restart and reset open the same dialog; the dialog choice decides
                            // which view model call runs on confirm.
                            Button(onClick = { openMaintenanceDialog(SettingsDialog.RESTART) }, enabled = canMaintain, content = ComposableSingletonsSettingsScreen.restartButtonContent)
                            Button(onClick = { openMaintenanceDialog(SettingsDialog.RESET) }, enabled = canMaintain, content = ComposableSingletonsSettingsScreen.resetButtonContent)
                        }
                    }
                }
            }
        }
    }

    // ── Outcome of the staged V88 flow ──
    when (v88ConfigState) {
        // Both in-progress states show an undismissable dialog: dismiss requests are ignored and
        // there is no working button, so it stays until the state changes. The step label falls
        // back to a wait message.
        V88ConfigState.STAGING, V88ConfigState.RESTARTING -> AlertDialog(
            onDismissRequest = {},
            confirmButton = ComposableSingletonsSettingsScreen.noConfirmButton,
            title = { Text(if (v88ConfigState == V88ConfigState.STAGING) "Configuration en cours" else "Redémarrage du module") },
            text = { Text(v88StepLabel ?: "Veuillez patienter…") }
        )
        // Either dismissing or pressing the button acknowledges the result, which lets the view
        // model leave the SUCCESS state.
        V88ConfigState.SUCCESS -> AlertDialog(
            onDismissRequest = { viewModel.acknowledgeV88Result() },
            confirmButton = { TextButton(onClick = { viewModel.acknowledgeV88Result() }, content = ComposableSingletonsSettingsScreen.finishButtonLabel) },
            title = ComposableSingletonsSettingsScreen.configurationSuccessTitle,
            text = ComposableSingletonsSettingsScreen.configurationSuccessText
        )
        // With no error text the dialog body is empty, but it can still be acknowledged.
        V88ConfigState.ERROR -> AlertDialog(
            onDismissRequest = { viewModel.acknowledgeV88Result() },
            confirmButton = { TextButton(onClick = { viewModel.acknowledgeV88Result() }, content = ComposableSingletonsSettingsScreen.closeErrorButtonLabel) },
            title = ComposableSingletonsSettingsScreen.configurationErrorTitle,
            text = { Text(v88Error ?: "") }
        )
        // Undismissable like the progress dialog, so the user must choose restore or retry. Both
        // buttons are disabled while the view model is busy.
        V88ConfigState.RESCUE_REQUIRED -> AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { viewModel.restorePreviousProfile() }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.restorePreviousProfileButtonLabel) },
            dismissButton = { TextButton(onClick = { viewModel.retryDetection() }, enabled = !isBusy, content = ComposableSingletonsSettingsScreen.retryDetectionButtonLabel) },
            title = ComposableSingletonsSettingsScreen.moduleUnreachableTitle,
            text = {
                Text(
                    "Le module ne répond pas avec sa nouvelle configuration. Vérifiez qu'il est alimenté et que ce " +
                        "téléphone est connecté à son point d'accès, puis réessayez la détection. Vous pouvez aussi " +
                        "remettre sur ce téléphone le profil d'avant la configuration."
                )
            }
        )
        // The V88 flow is inactive, so no outcome dialog is shown.
        V88ConfigState.IDLE -> {}
    }

    // ── Confirmations ──
    val close = { dialog = null }
    // Shown independently of the V88 dialog above; every confirm button clears the dialog choice
    // after calling the view model.
    when (dialog) {
        // Confirming replaces only the local token field with a new random token. Nothing is sent
        // to the module or saved on the phone here.
        SettingsDialog.GENERATE_TOKEN -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    token = MvrModule.generateRandomToken()
                    dialog = null
                }, content = ComposableSingletonsSettingsScreen.generateTokenConfirmLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.generateTokenDismissLabel) },
            title = ComposableSingletonsSettingsScreen.generateTokenTitle,
            text = ComposableSingletonsSettingsScreen.generateTokenText
        )
        // apOnly becomes true only when the view model accepts the stored target. The dialog
        // closes either way, so a refusal leaves the checkbox unchecked.
        SettingsDialog.AP_ONLY -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    if (viewModel.confirmApOnly(target)) apOnly = true
                    dialog = null
                }, content = ComposableSingletonsSettingsScreen.apOnlyConfirmLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.apOnlyDismissLabel) },
            title = ComposableSingletonsSettingsScreen.apOnlyTitle,
            text = ComposableSingletonsSettingsScreen.apOnlyText
        )
        // The first confirmation only moves on to the final step. The stored target is kept
        // because openMaintenanceDialog is not called again.
        SettingsDialog.FACTORY_RESET -> AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = { dialog = SettingsDialog.FACTORY_RESET_LAST }, content = ComposableSingletonsSettingsScreen.factoryResetContinueLabel) },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.factoryResetDismissLabel) },
            title = ComposableSingletonsSettingsScreen.factoryResetTitle,
            text = ComposableSingletonsSettingsScreen.factoryResetText
        )
        // Only this second confirmation calls factoryReset, using the target stored when the first
        // dialog opened.
        SettingsDialog.FACTORY_RESET_LAST -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.factoryReset(target)
                    dialog = null
                }, content = ComposableSingletonsSettingsScreen.factoryResetLastConfirmLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.factoryResetLastDismissLabel) },
            title = ComposableSingletonsSettingsScreen.factoryResetLastTitle,
            text = ComposableSingletonsSettingsScreen.factoryResetLastText
        )
        // One dialog serves both actions. The restart flag picks the button label, the title, the
        // description and the view model call.
        SettingsDialog.RESTART, SettingsDialog.RESET -> {
            val restart = dialog == SettingsDialog.RESTART
            AlertDialog(
                onDismissRequest = close,
                confirmButton = {
                    TextButton(onClick = {
                        if (restart) viewModel.restartModule(target) else viewModel.resetModule(target)
                        dialog = null
                    }) { Text(if (restart) "Redémarrer" else "Réinitialiser") }
                },
                dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.restartResetDismissLabel) },
                title = { Text(if (restart) "Redémarrer le module ?" else "Réinitialiser le module ?") },
                text = {
                    Text(
                        if (restart) "Le module redémarre sans enregistrer : les valeurs en attente sont perdues. Il reste injoignable quelques secondes."
                        else "Les sorties s'arrêtent, les valeurs en attente sont effacées, la durée max revient à 10 s et le mode Moteur est rétabli. Les réglages réseau sont conservés."
                    )
                }
            )
        }
        // Sends the token field's value at confirm time, which may differ from the token saved on
        // the phone.
        SettingsDialog.APPLY_TOKEN -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.applyTokenOnly(target, token)
                    dialog = null
                }, content = ComposableSingletonsSettingsScreen.applyTokenConfirmLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.applyTokenDismissLabel) },
            title = ComposableSingletonsSettingsScreen.applyTokenTitle,
            text = {
                Text(
                    "Le nouveau jeton est envoyé au module, qui l'enregistre puis redémarre. Il sert aussi de mot de " +
                        "passe à son point d'accès : reconnectez-vous-y avec ce jeton s'il le faut. Le profil de ce " +
                        "téléphone est mis à jour dès que le module répond avec le nouveau jeton."
                )
            }
        )
        // The summary checks the password with isEmpty but the CA with isBlank, so a password of
        // spaces is reported as new while a whitespace-only PEM is reported as unchanged.
        SettingsDialog.APPLY_MQTT -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.applyMqttCa(target, mqttHost, mqttUser, mqttPassword, caPem)
                    dialog = null
                }, content = ComposableSingletonsSettingsScreen.applyMqttConfirmLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.applyMqttDismissLabel) },
            title = ComposableSingletonsSettingsScreen.applyMqttTitle,
            text = {
                Text(
                    "Hôte $mqttHost, utilisateur $mqttUser" +
                        (if (mqttPassword.isEmpty()) ", mot de passe inchangé" else ", nouveau mot de passe") +
                        (if (caPem.isBlank()) ", certificat CA inchangé." else ", nouveau certificat CA.") +
                        " Le module enregistre ces valeurs puis redémarre."
                )
            }
        )
        // Every field is passed, including ssid and routerPassword even when AP-only mode is on;
        // the apOnly flag travels with them.
        SettingsDialog.APPLY_GLOBAL -> AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.applyGlobalConfiguration(
                        target, ssid, routerPassword, token, mqttHost, mqttUser, mqttPassword, caPem, apOnly
                    )
                    dialog = null
                }, content = ComposableSingletonsSettingsScreen.applyGlobalConfirmLabel)
            },
            dismissButton = { TextButton(onClick = close, content = ComposableSingletonsSettingsScreen.applyGlobalDismissLabel) },
            title = ComposableSingletonsSettingsScreen.applyGlobalTitle,
            text = {
                Text(
                    (if (apOnly) "Point d'accès seul (aucun routeur)" else "Routeur « $ssid »") +
                        ", jeton API, MQTT $mqttHost" +
                        (if (caPem.isBlank()) "" else " et certificat CA") +
                        " : le module enregistre l'ensemble puis redémarre."
                )
            }
        )
        // No confirmation is pending.
        null -> {}
    }
}
