/*
 * Wraps a list of CloudModule entries, which defaults to an empty list when none is given.
 */
package tn.smartplus.mvr.model

data class ModulesListResponse(
    val modules: List<CloudModule> = emptyList()
)
