/*
 * Builds the sharing tab for the selected cloud module, along with the dialogs it opens and the
 * cards it lists. The screen reads five view-model flows, then lays out three paged sections:
 * invitations, members and temporary accesses. Each section has a status row, keyed cards and a
 * load-more row, and the invitation-accept form comes last. Rows never act on the server directly;
 * they set shared state holders, and the screen turns those into a revoke confirmation or one of
 * three dialogs drawn after the list. The dialogs own their form state and call suspend view-model
 * methods that return a Result, keeping a busy flag so each request goes out only once at a time.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import tn.smartplus.mvr.model.CreateInvitationRequest
import tn.smartplus.mvr.model.CreateInvitationResponse
import tn.smartplus.mvr.model.CreateTemporaryAccessRequest
import tn.smartplus.mvr.model.CreateTemporaryAccessResponse
import tn.smartplus.mvr.model.InvitationResponse
import tn.smartplus.mvr.model.ModuleAccess
import tn.smartplus.mvr.model.PaginatedListState
import tn.smartplus.mvr.model.PatchModuleAccessRequest
import tn.smartplus.mvr.model.PlageHoraire
import tn.smartplus.mvr.model.TemporaryAccess
import tn.smartplus.mvr.network.ModuleCommands
import tn.smartplus.mvr.viewmodel.MvrViewModel
import tn.smartplus.mvr.viewmodel.errorText

/**
 * Sharing of the selected cloud module: invitations, members and temporary accesses, each a paged
 * list, plus joining a module shared with this account by an invitation token.
 */
@Composable
fun SharingScreen(viewModel: MvrViewModel) {
    val activeCloudModule by viewModel.activeCloudModule.collectAsState()
    val message by viewModel.message.collectAsState()
    val invitations by viewModel.invitations.collectAsState()
    val members by viewModel.members.collectAsState()
    val temporaryAccesses by viewModel.temporaryAccesses.collectAsState()

    // Every revoke goes through this one confirmation: the prompt, and what runs on confirm.
    val itemToRevokeConfirmation = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // The temporary-access cards record their access here; the effect below turns it into the
    // confirmation above.
    val temporaryAccessToRevoke = remember { mutableStateOf<TemporaryAccess?>(null) }
    // Set by member rows; while it holds a member, the edit dialog for that member is shown.
    val memberToEdit = remember { mutableStateOf<ModuleAccess?>(null) }
    // A State object rather than a delegated var, so member rows can open the same invitation
    // dialog as the section header.
    val showCreateInvitationDialog = remember { mutableStateOf(false) }
    // Only this function reads or writes this flag, so a plain delegated var is enough here.
    var showCreateTemporaryAccessDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so this is set up once when the screen enters composition. The returned
    // result's disposal runs when the screen leaves.
    DisposableEffect(Unit) { SharingScreenExitDisposable(viewModel) }

    val module = activeCloudModule
    // Each visit, and each change of module, reads the three lists again.
    LaunchedEffect(module?.id) { module?.let { viewModel.loadSharing(it.id) } }

    // Clearing the holder after the confirmation is built removes this effect from composition. If
    // the same access is picked again later, a new effect launches; an effect keyed on an
    // unchanged value would not restart.
    temporaryAccessToRevoke.value?.let { access ->
        LaunchedEffect(access) {
            RevokeTemporaryAccessConfirmation(access, viewModel, itemToRevokeConfirmation).invoke()
            temporaryAccessToRevoke.value = null
        }
    }

    // Row order is title, optional message, then either the three sections or the hint, and always
    // the accept form last.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp)
    ) {
        item {
            Text("Partage", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
        }
        message?.let { text ->
            item {
                Text(text, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }
        }
        // Without a selected module only the lists are hidden. Joining a shared module needs no
        // module of one's own, so the accept form below still shows.
        if (module == null) {
            item {
                Text("Sélectionnez un module Cloud dans l'onglet Commande pour gérer son partage.")
                Spacer(Modifier.height(16.dp))
            }
        } else {
            item { SectionHeader("Invitations", "Inviter") { showCreateInvitationDialog.value = true } }
            // Status rows come before the cards. An error row can therefore sit above cards
            // already loaded from earlier pages.
            sharingListStatus(invitations, "Aucune invitation.")
            // Read once so that the count, the key lookup and the row content all index the same
            // list snapshot.
            val invitationItems = invitations.items
            // Keys come from each invitation's id, so Compose keeps each row's state attached to
            // its entry when later pages are appended.
            items(
                invitationItems.size,
                InvitationListKeyAccessor({ it.id }, invitationItems),
                InvitationListContentTypeAccessor(InvitationListNullContentType, invitationItems)
            ) { i ->
                InvitationListItemContent(invitationItems, viewModel, itemToRevokeConfirmation)(this, i)
            }
            // Placed after the cards, so the button or spinner always ends its section.
            loadMoreItem(invitations) { viewModel.loadMoreInvitations() }

            // No action label means no button is drawn, so the empty lambda is never called.
            item { SectionHeader("Membres", null) {} }
            sharingListStatus(members, "Aucun membre.")
            val memberItems = members.items
            // Member rows get the holders for editing, for revoke confirmation and for the
            // invitation dialog. These are the three actions a row can start.
            items(
                memberItems.size,
                MemberListKeyAccessor({ it.clientId }, memberItems),
                MemberListContentTypeAccessor(MemberListNullContentType, memberItems)
            ) { i ->
                MemberListItemContent(memberItems, viewModel, memberToEdit, itemToRevokeConfirmation, showCreateInvitationDialog)(this, i)
            }
            loadMoreItem(members) { viewModel.loadMoreMembers() }

            item { SectionHeader("Accès temporaires", "Créer") { showCreateTemporaryAccessDialog = true } }
            sharingListStatus(temporaryAccesses, "Aucun accès temporaire.")
            val temporaryItems = temporaryAccesses.items
            // Temporary rows only record the access to revoke; the effect above builds the
            // confirmation from it.
            items(
                temporaryItems.size,
                TemporaryAccessListKeyAccessor({ it.id }, temporaryItems),
                TemporaryAccessListContentTypeAccessor(TemporaryAccessListNullContentType, temporaryItems)
            ) { i ->
                TemporaryAccessListItemContent(temporaryItems, viewModel, temporaryAccessToRevoke)(this, i)
            }
            loadMoreItem(temporaryAccesses) { viewModel.loadMoreTemporaryAccesses() }
        }
        item { AcceptInvitationSection(viewModel) }
    }

    // Confirming runs the stored revoke and then clears the holder. Dismissing or tapping outside
    // clears it without running anything.
    itemToRevokeConfirmation.value?.let { (prompt, revoke) ->
        AlertDialog(
            onDismissRequest = { itemToRevokeConfirmation.value = null },
            confirmButton = {
                TextButton(onClick = {
                    revoke()
                    itemToRevokeConfirmation.value = null
                }) { Text("Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = { itemToRevokeConfirmation.value = null }) { Text("Non") }
            },
            text = { Text(prompt) }
        )
    }
    if (showCreateInvitationDialog.value) {
        CreateInvitationDialog(viewModel) { showCreateInvitationDialog.value = false }
    }
    // The dialog seeds its fields from this member when it first composes. Closing it clears the
    // holder and drops that state.
    memberToEdit.value?.let { member ->
        EditMemberDialog(viewModel, member) { memberToEdit.value = null }
    }
    if (showCreateTemporaryAccessDialog) {
        CreateTemporaryAccessDialog(viewModel) { showCreateTemporaryAccessDialog = false }
    }
}

/**
 * The title takes all remaining width through weight(1f), which pushes the optional button to the
 * end of the row.
 */
@Composable
private fun SectionHeader(title: String, actionLabel: String?, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        if (actionLabel != null) {
            OutlinedButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** Spinner while the first page loads, else the error, else the empty text. */
private fun <T> LazyListScope.sharingListStatus(state: PaginatedListState<T>, emptyText: String) {
    // At most one row is emitted. A first-page load wins over an error, and an error wins over the
    // empty text. When items exist with no error, nothing is added.
    when {
        state.isInitialLoading -> item { CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
        state.errorMessage != null -> item {
            Text(state.errorMessage, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }
        state.isEmpty -> item {
            Text(emptyText, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * A null cursor means there is no further page, so nothing is emitted.
 */
private fun <T> LazyListScope.loadMoreItem(state: PaginatedListState<T>, onLoadMore: () -> Unit) {
    if (state.nextCursor == null) return
    item {
        // While the next page loads, the spinner replaces the button, so this row cannot request
        // the same page twice.
        if (state.isNextPageLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            TextButton(onClick = onLoadMore) { Text("Charger plus") }
        }
    }
}

// ── Cards ───────────────────────────────────────────────────────────────────

@Composable
private fun SharingCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Callers emit their lines straight into this Column, so every card gets the same padding
        // and 2 dp spacing.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            content()
        }
    }
}

@Composable
fun InvitationCard(invitation: InvitationResponse, onRevoke: () -> Unit) {
    // Read once, so every status check below uses the same instant. No clock state is observed, so
    // the status only changes when the card recomposes.
    val now = System.currentTimeMillis()
    // Order decides overlaps. A revoked invitation whose expiry has also passed shows "Annulée",
    // and an accepted one never shows "Expirée".
    val status = when {
        invitation.isRevoked -> "Annulée"
        invitation.isAccepted -> "Acceptée"
        invitation.isExpired(now) -> "Expirée"
        invitation.isPending(now) -> "En attente"
        else -> "Inconnu"
    }
    SharingCard {
        Text(invitation.email, fontWeight = FontWeight.Bold)
        Text("Statut : $status")
        // For example, sorties [1, 2] shows as "Sorties : 1, 2".
        Text("Droit : ${invitation.droit} · Sorties : ${invitation.sorties.joinToString(", ")}")
        // plagesText gives null for an empty list, so the line is left out for unrestricted
        // access.
        plagesText(invitation.plagesAutorisees)?.let { Text("Plages : $it") }
        if (invitation.autoriserConfig) Text("Configuration autorisée")
        invitation.expireLe?.let { Text("Expire le : $it", style = MaterialTheme.typography.bodySmall) }
        invitation.emailStatus?.let { Text("Envoi : $it", style = MaterialTheme.typography.bodySmall) }
        // Uses the same now as the status, so the cancel button appears exactly when the status
        // reads "En attente".
        if (invitation.isPending(now)) {
            TextButton(onClick = onRevoke) { Text("Annuler l'invitation") }
        }
    }
}

@Composable
fun MemberCard(member: ModuleAccess, onEdit: () -> Unit, onRevoke: () -> Unit, onInvite: () -> Unit) {
    val now = System.currentTimeMillis()
    // Revocation is checked before expiry, so a revoked member whose access has also expired shows
    // "Révoqué".
    val status = when {
        member.isRevoked -> "Révoqué"
        member.isExpired(now) -> "Expiré"
        member.isActive(now) -> "Actif"
        else -> "Inconnu"
    }
    SharingCard {
        Text("Membre ${member.clientId}", fontWeight = FontWeight.Bold)
        Text("Statut : $status")
        Text("Droit : ${member.droit} · Sorties : ${member.sorties.joinToString(", ")}")
        plagesText(member.plagesAutorisees)?.let { Text("Plages : $it") }
        // Unlike the invitation card, this line is always shown, in its negative form too.
        Text(if (member.autoriserConfig) "Configuration autorisée" else "Configuration non autorisée")
        member.expireLe?.let { Text("Expire le : $it", style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Revoked, expired and unknown members all fall into the else branch and get only the
            // re-invite button.
            if (member.isActive(now)) {
                TextButton(onClick = onEdit) { Text("Modifier") }
                TextButton(onClick = onRevoke) { Text("Révoquer") }
            } else {
                // A member without a working access can only come back through a new invitation.
                TextButton(onClick = onInvite) { Text("Inviter à nouveau") }
            }
        }
    }
}

@Composable
fun TemporaryAccessCard(access: TemporaryAccess, onRevoke: () -> Unit) {
    val now = System.currentTimeMillis()
    // Checked in order revoked, exhausted, future, expired, active. For example, an access with
    // all uses spent but still inside its window shows "Épuisé".
    val status = when {
        access.isRevoked() -> "Révoqué"
        access.isExhausted() -> "Épuisé"
        access.isFuture(now) -> "Pas encore commencé"
        access.isExpired(now) -> "Expiré"
        access.isTemporallyActive(now) -> "Actif"
        else -> "Inconnu"
    }
    SharingCard {
        Text(access.nom, fontWeight = FontWeight.Bold)
        Text("Statut : $status")
        Text("Action : ${actionLabel(access.action)} · Sorties : ${access.sorties.joinToString(", ")}")
        // For example, 1 use out of 3 reads "Utilisations : 1 / 3".
        Text("Utilisations : ${access.utilisations} / ${access.maxUtilisations}")
        access.debutLe?.let { Text("Début le : $it", style = MaterialTheme.typography.bodySmall) }
        access.expireLe?.let { Text("Expire le : $it", style = MaterialTheme.typography.bodySmall) }
        // Exhausted and expired accesses still offer revoke; only already revoked ones hide the
        // button.
        if (!access.isRevoked()) {
            TextButton(onClick = onRevoke) { Text("Révoquer") }
        }
    }
}

/**
 * Index 0 is Monday. Days in PlageHoraire.jours are numbered 1 to 7, so day n maps to index n - 1,
 * and the editor builds days the same way.
 */
private val DAY_LABELS = listOf("Lun", "Mar", "Mer", "Jeu", "Ven", "Sam", "Dim")

/**
 * For example, jours [1, 3] with debut "08:00" and fin "12:00" gives "Lun Mer 08:00–12:00".
 * Several ranges are joined with " ; ", a day outside 1 to 7 shows "?", and an empty list gives
 * null.
 */
private fun plagesText(plages: List<PlageHoraire>): String? = plages.takeIf { it.isNotEmpty() }?.joinToString(" ; ") { p ->
    p.jours.joinToString(" ") { DAY_LABELS.getOrElse(it - 1) { "?" } } + " ${p.debut}–${p.fin}"
}

/**
 * An ordered list of pairs that serves two uses: labels on temporary-access cards and choice chips
 * in the creation dialog, in this order.
 */
private val ACTIONS = listOf(
    ModuleCommands.CLOUD_OUTPUT_ON to "Activer une sortie",
    ModuleCommands.CLOUD_OUTPUT_OFF to "Arrêter une sortie",
    ModuleCommands.CLOUD_ALL_OFF to "Tout arrêter"
)

/**
 * An action not in ACTIONS is shown as its raw string.
 */
private fun actionLabel(action: String): String = ACTIONS.firstOrNull { it.first == action }?.second ?: action

// ── Dialogs ─────────────────────────────────────────────────────────────────

/** Right, outputs, configuration and allowed time ranges, shared by the invitation and the edit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AccessRightsEditor(
    droit: String,
    onDroit: (String) -> Unit,
    sorties: List<Int>,
    onSorties: (List<Int>) -> Unit,
    autoriserConfig: Boolean,
    onAutoriserConfig: (Boolean) -> Unit,
    plages: List<PlageHoraire>,
    onPlages: (List<PlageHoraire>) -> Unit
) {
    // Holds no state of its own: each value comes from the caller and each change goes back
    // through its callback. It emits straight into the caller's Column.
    Text("Droit")
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // The first string of each pair is the value stored in droit and sent in the request; the
        // second is only the chip text.
        listOf("commande" to "Commande", "administration" to "Administration").forEach { (value, label) ->
            FilterChip(selected = droit == value, onClick = { onDroit(value) }, label = { Text(label) })
        }
    }
    Text("Sorties")
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Adding keeps the list sorted, so selecting 1 when [2] is set gives [1, 2]. Deselecting
        // both outputs leaves an empty list, which is passed on as is.
        listOf(1, 2).forEach { output ->
            FilterChip(
                selected = output in sorties,
                onClick = { onSorties(if (output in sorties) sorties - output else (sorties + output).sorted()) },
                label = { Text("Sortie $output") }
            )
        }
    }
    // The whole row toggles, its text included.
    Row(
        modifier = Modifier.toggleable(value = autoriserConfig, onValueChange = onAutoriserConfig),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null handler leaves the click to the row's toggleable, so one tap toggles the value
        // once.
        Checkbox(checked = autoriserConfig, onCheckedChange = null)
        Text("Autoriser la configuration")
    }
    Text("Plages horaires autorisées (aucune : sans restriction)")
    // The local update copies the list and replaces only the entry at this index, leaving the
    // caller's list unchanged until it stores the new one.
    plages.forEachIndexed { index, plage ->
        fun update(p: PlageHoraire) = onPlages(plages.toMutableList().also { it[index] = p })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // d + 1 numbers the chips 1 to 7, the same numbering plagesText reads back.
            DAY_LABELS.forEachIndexed { d, label ->
                val day = d + 1
                FilterChip(
                    selected = day in plage.jours,
                    onClick = { update(plage.copy(jours = if (day in plage.jours) plage.jours - day else (plage.jours + day).sorted())) },
                    label = { Text(label) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Start and end are free text; nothing here checks them against the HH:MM shown in the
            // label.
            OutlinedTextField(
                value = plage.debut,
                onValueChange = { update(plage.copy(debut = it)) },
                label = { Text("Début (HH:MM)") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = plage.fin,
                onValueChange = { update(plage.copy(fin = it)) },
                label = { Text("Fin (HH:MM)") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        // Removes by position, so two identical ranges are told apart.
        TextButton(onClick = { onPlages(plages.filterIndexed { i, _ -> i != index }) }) { Text("Retirer cette plage") }
    }
    // Appends a range with PlageHoraire's default values, which the user then edits in place.
    TextButton(onClick = { onPlages(plages + PlageHoraire()) }) { Text("Ajouter une plage") }
}

/**
 * Works in two phases: the form until a creation succeeds, then a result view built from the
 * response. Its state is remembered inside the dialog, so reopening it starts a fresh form.
 */
@Composable
private fun CreateInvitationDialog(viewModel: MvrViewModel, onDismiss: () -> Unit) {
    // This scope is cancelled when the dialog leaves composition, so closing it mid-request
    // cancels the request coroutine.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var droit by remember { mutableStateOf("commande") }
    // New invitations start with both outputs selected.
    var sorties by remember { mutableStateOf(listOf(1, 2)) }
    var autoriserConfig by remember { mutableStateOf(false) }
    var plages by remember { mutableStateOf(emptyList<PlageHoraire>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var created by remember { mutableStateOf<CreateInvitationResponse?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Inviter un membre") },
        confirmButton = {
            if (created != null) {
                // Once created, only closing is offered, so the same form cannot be sent again.
                TextButton(onClick = onDismiss) { Text("Fermer") }
            } else {
                // busy is set before the launch and disables the button, which stops a second
                // submission. The finally block clears it after success, failure or cancellation.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // The email is trimmed before sending. The enabled check uses
                                // isNotBlank, so an email of only spaces cannot be sent.
                                viewModel.createInvitation(
                                    CreateInvitationRequest(
                                        email = email.trim(),
                                        droit = droit,
                                        sorties = sorties,
                                        plagesAutorisees = plages,
                                        autoriserConfig = autoriserConfig
                                    )
                                ).onSuccess { created = it }.onFailure { error = errorText(it) }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && email.isNotBlank()
                ) { Text("Envoyer l'invitation") }
            }
        },
        dismissButton = {
            if (created == null) TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Copied to a local val so it can be smart-cast; the delegated var cannot be.
                val response = created
                if (response != null) {
                    Text("Invitation créée pour ${response.invitation.email}.")
                    // With the manual delivery the token is handed over by the owner.
                    response.token?.let { Text("Jeton à transmettre : $it") }
                        ?: Text("Aucun jeton renvoyé (envoi : ${response.delivery}).")
                } else {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text("Email de la personne invitée") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    AccessRightsEditor(
                        droit, { droit = it }, sorties, { sorties = it },
                        autoriserConfig, { autoriserConfig = it }, plages, { plages = it }
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    )
}

@Composable
private fun EditMemberDialog(viewModel: MvrViewModel, member: ModuleAccess, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var droit by remember { mutableStateOf(member.droit) }
    var sorties by remember { mutableStateOf(member.sorties) }
    var autoriserConfig by remember { mutableStateOf(member.autoriserConfig) }
    var plages by remember { mutableStateOf(member.plagesAutorisees) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Modifier l'accès") },
        confirmButton = {
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            // The member is identified by clientId, the same value used as its
                            // list key.
                            viewModel.updateAccess(
                                member.clientId,
                                PatchModuleAccessRequest(
                                    droit = droit,
                                    sorties = sorties,
                                    plagesAutorisees = plages,
                                    autoriserConfig = autoriserConfig
                                )
                            ).onSuccess { onDismiss() }.onFailure { error = errorText(it) }
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy
            ) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("Membre ${member.clientId}", style = MaterialTheme.typography.bodySmall)
                AccessRightsEditor(
                    droit, { droit = it }, sorties, { sorties = it },
                    autoriserConfig, { autoriserConfig = it }, plages, { plages = it }
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

@Composable
private fun CreateTemporaryAccessDialog(viewModel: MvrViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var nom by remember { mutableStateOf("") }
    var action by remember { mutableStateOf(ModuleCommands.CLOUD_OUTPUT_ON) }
    var sortie by remember { mutableStateOf(1) }
    var debut by remember { mutableStateOf("") }
    // The default duration is 3600 seconds and the default use count is 1.
    var duree by remember { mutableStateOf("3600") }
    var utilisations by remember { mutableStateOf("1") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var created by remember { mutableStateOf<CreateTemporaryAccessResponse?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Créer un accès temporaire") },
        confirmButton = {
            if (created != null) {
                TextButton(onClick = onDismiss) { Text("Fermer") }
            } else {
                Button(
                    onClick = {
                        val expireSeconds = duree.trim().toIntOrNull()
                        val maxUtilisations = utilisations.trim().toIntOrNull()
                        if (expireSeconds == null || maxUtilisations == null) {
                            error = "Durée et nombre d'utilisations : nombres entiers requis."
                            // Leaves the onClick lambda before busy is set, so the button stays
                            // enabled for a corrected entry.
                            return@Button
                        }
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // The all-off action sends no arguments. The other actions send
                                // the arguments built for the chosen output.
                                viewModel.createTemporaryAccess(
                                    CreateTemporaryAccessRequest(
                                        nom = nom.trim(),
                                        action = action,
                                        arguments = if (action == ModuleCommands.CLOUD_ALL_OFF) emptyMap()
                                        else ModuleCommands.cloudOutputArguments(sortie),
                                        debutLe = debut.trim().ifBlank { null },
                                        expireSeconds = expireSeconds,
                                        maxUtilisations = maxUtilisations
                                    )
                                ).onSuccess { created = it }.onFailure { error = errorText(it) }
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && nom.isNotBlank()
                ) { Text("Créer l'accès") }
            }
        },
        dismissButton = {
            if (created == null) TextButton(onClick = onDismiss) { Text("Annuler") }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The link and the token are each shown only when the response carries them.
                val response = created
                if (response != null) {
                    Text("Accès temporaire « ${response.acces.nom} » créé.")
                    response.lien?.let { Text("Lien : $it") }
                    response.token?.let { Text("Jeton : $it") }
                } else {
                    OutlinedTextField(
                        value = nom,
                        onValueChange = { nom = it },
                        label = { Text("Nom de l'accès") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("Action")
                    // These chips come from ACTIONS, so the choices match the labels shown on the
                    // cards.
                    ACTIONS.forEach { (value, label) ->
                        FilterChip(selected = action == value, onClick = { action = value }, label = { Text(label) })
                    }
                    // The output choice is hidden for all-off. sortie keeps its last value, but
                    // the request ignores it for that action.
                    if (action != ModuleCommands.CLOUD_ALL_OFF) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            listOf(1, 2).forEach { output ->
                                FilterChip(selected = sortie == output, onClick = { sortie = output }, label = { Text("Sortie $output") })
                            }
                        }
                    }
                    OutlinedTextField(
                        value = debut,
                        onValueChange = { debut = it },
                        label = { Text("Début différé (facultatif, YYYY-MM-DDTHH:MM:SSZ)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = duree,
                        onValueChange = { duree = it },
                        label = { Text("Durée de validité (secondes)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = utilisations,
                        onValueChange = { utilisations = it },
                        label = { Text("Utilisations maximales") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    )
}

/** The invitee's side: the token received from the owner gives access to the owner's module. */
@Composable
private fun AcceptInvitationSection(viewModel: MvrViewModel) {
    val scope = rememberCoroutineScope()
    var token by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("Rejoindre un module partagé", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("Jeton d'invitation") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // busy blocks repeated submissions, and result is cleared at the start so an older message
        // does not linger during the request.
        Button(
            onClick = {
                busy = true
                result = null
                scope.launch {
                    try {
                        // On success the field is cleared and the joined module and right are
                        // reported. On failure the error text takes the same result line.
                        viewModel.acceptInvitation(token)
                            .onSuccess {
                                token = ""
                                result = "Invitation acceptée : module ${it.moduleId} (droit ${it.droit})."
                            }
                            .onFailure { result = errorText(it) }
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = !busy && token.isNotBlank()
        ) { Text("Accepter l'invitation") }
        // Success and failure share this one line, with no error colouring.
        result?.let { Text(it) }
    }
}
