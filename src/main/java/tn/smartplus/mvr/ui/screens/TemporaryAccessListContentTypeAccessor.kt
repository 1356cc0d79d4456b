package tn.smartplus.mvr.ui.screens

import tn.smartplus.mvr.model.TemporaryAccess

class TemporaryAccessListContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<TemporaryAccess>
) : (Int) -> Any? {
    /**
     * Same index lookup as the key mapper, but the result may be null.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
