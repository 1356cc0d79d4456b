/*
 * Adapts a per-item key lambda into a key lookup by list index over the given accesses.
 */
package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.TemporaryAccess

class TemporaryAccessListKeyAccessor(
    private val key: (TemporaryAccess) -> Any,
    private val items: List<TemporaryAccess>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
