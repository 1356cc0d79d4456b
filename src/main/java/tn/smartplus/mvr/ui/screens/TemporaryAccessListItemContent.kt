/*
 * Renders one row of a lazy list of temporary accesses: it finds the item by index, shows its
 * card, and connects the card's revoke action to a pending-revoke state shared with the enclosing
 * screen.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tn.smartplus.mvr.model.TemporaryAccess
import tn.smartplus.mvr.viewmodel.MvrViewModel

class TemporaryAccessListItemContent(
    private val items: List<TemporaryAccess>,
    private val viewModel: MvrViewModel,
    private val temporaryAccessToRevoke: MutableState<TemporaryAccess?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val access = items[index]
        // Asks for confirmation before revoking this access
        val handleRevoke = remember(access, viewModel) {
            {
                // This only records the access as pending in the shared state; no revoke call is
                // made here.
                temporaryAccessToRevoke.value = access
            }
        }
        TemporaryAccessCard(access, handleRevoke)
        // Adds an 8 dp gap below each card.
        Spacer(modifier = Modifier.height(8.dp))
    }
}
