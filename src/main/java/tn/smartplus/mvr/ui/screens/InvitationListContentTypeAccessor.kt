/*
 * Maps a list index to the content type the given function reports for the item at that position.
 */
package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.InvitationResponse

class InvitationListContentTypeAccessor(
    private val contentType: Function1<InvitationResponse, Any?>,
    private val items: List<InvitationResponse>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
