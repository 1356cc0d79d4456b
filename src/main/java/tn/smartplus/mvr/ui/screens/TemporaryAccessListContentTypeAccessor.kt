/*
 * Adapts a per-item content-type lambda into a lookup by list index over a fixed access list.
 */
package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.TemporaryAccess

class TemporaryAccessListContentTypeAccessor(
    private val contentType: (TemporaryAccess) -> Any?,
    private val items: List<TemporaryAccess>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
