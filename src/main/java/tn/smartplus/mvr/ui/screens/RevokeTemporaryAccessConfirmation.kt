/*
 * A no-argument callback that asks for confirmation before revoking one temporary access. Invoking
 * it replaces any pending prompt with a message naming the access and a deferred
 * revokeTemporaryAccess call for its id.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.model.TemporaryAccess
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal class RevokeTemporaryAccessConfirmation(
    private val access: TemporaryAccess,
    private val viewModel: MvrViewModel,
    private val itemToRevokeConfirmation: MutableState<Pair<String, () -> Unit>?>
) : Function0<Unit> {
    override fun invoke() {
        itemToRevokeConfirmation.value = Pair(
            "Révoquer l'accès temporaire '${access.nom}' ?",
            { viewModel.revokeTemporaryAccess(access.id) }
        )
    }
}
