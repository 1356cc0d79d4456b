/*
 * Holds the business content nested in a notice; every field defaults to empty.
 */
package tn.smartplus.mvr.model

/**
 * Absent fields keep these empty defaults instead of becoming null.
 */
data class ServiceNoticeContent(
    val titre: String = "",
    val message: String = "",
    val avertissement: String = "",
    val from: String = "",
    val to: String = "",
    val groupes: List<ActivityGroup> = emptyList(),
)
