package tn.smartplus.mvr.ui.screens

// Default content type: items have none.
object MemberListNullContentType : Function1<Any?, Any?> {
    /**
     * Always null, whatever the item, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
