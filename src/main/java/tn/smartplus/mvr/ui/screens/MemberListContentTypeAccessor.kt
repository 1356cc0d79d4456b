/*
 * Maps a list index to the content type the given function reports for the member at that
 * position.
 */
package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.ModuleAccess

class MemberListContentTypeAccessor(
    private val contentType: Function1<ModuleAccess, Any?>,
    private val items: List<ModuleAccess>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
