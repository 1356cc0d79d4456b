/*
 * Holds cursor-based paged list data along with its loading and error flags.
 */
package tn.smartplus.mvr.model

data class PaginatedListState<T>(
    val items: List<T> = emptyList(),
    val nextCursor: String? = null,
    val isInitialLoading: Boolean = false,
    val isNextPageLoading: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * True only when the list is empty with no load in progress and no error.
     */
    val isEmpty: Boolean get() = items.isEmpty() && !isInitialLoading && errorMessage == null
}
