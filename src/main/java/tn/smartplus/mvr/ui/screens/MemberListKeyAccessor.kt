/*
 * Turns a list index into the key the given function builds from the member at that position.
 */
package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.ModuleAccess

class MemberListKeyAccessor(
    private val key: Function1<ModuleAccess, String>,
    private val items: List<ModuleAccess>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
