/*
 * Draws one member row of a lazy list: the member card for the given index, followed by an 8 dp
 * gap. Its callbacks only write state held by the caller: edit stores the member, invite raises
 * the invitation dialog flag, and revoke stores a prompt with a deferred revokeAccess call. The
 * access is revoked only when that stored action is run.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tn.smartplus.mvr.model.ModuleAccess
import tn.smartplus.mvr.viewmodel.MvrViewModel

class MemberListItemContent(
    private val items: List<ModuleAccess>,
    private val viewModel: MvrViewModel,
    private val memberToEdit: MutableState<ModuleAccess?>,
    private val itemToRevokeConfirmation: MutableState<Pair<String, () -> Unit>?>,
    private val showCreateInvitationDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        MemberCard(
            member = item,
            onEdit = { memberToEdit.value = item },
            onRevoke = {
                itemToRevokeConfirmation.value = Pair(
                    "Révoquer l'accès du membre ${item.clientId} ?",
                    { viewModel.revokeAccess(item.clientId) }
                )
            },
            onInvite = { showCreateInvitationDialog.value = true }
        )
        Spacer(Modifier.height(8.dp))
    }
}
