/*
 * Turns a list index into the key the given function builds from the item at that position.
 */
package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.InvitationResponse

class InvitationListKeyAccessor(
    private val key: Function1<InvitationResponse, String>,
    private val items: List<InvitationResponse>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
