/*
 * Draws one invitation row of a lazy list: the card for the item at the given index, then an 8 dp
 * gap. Pressing revoke does not revoke anything at that moment. It fills the shared confirmation
 * state with a message and a deferred revokeInvitation call, and the invitation is revoked only
 * when that stored action is run.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tn.smartplus.mvr.model.InvitationResponse
import tn.smartplus.mvr.viewmodel.MvrViewModel

class InvitationListItemContent(
    private val items: List<InvitationResponse>,
    private val viewModel: MvrViewModel,
    private val itemToRevokeConfirmation: MutableState<Pair<String, () -> Unit>?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        InvitationCard(
            invitation = item,
            onRevoke = {
                itemToRevokeConfirmation.value = Pair(
                    "Annuler l'invitation pour ${item.email} ?",
                    { viewModel.revokeInvitation(item.id) }
                )
            }
        )
        Spacer(Modifier.height(8.dp))
    }
}
