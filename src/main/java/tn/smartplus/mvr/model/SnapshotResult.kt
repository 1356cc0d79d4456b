/*
 * Holds a snapshot's id, modules and sites, plus a profile that may be null.
 */
package tn.smartplus.mvr.model

data class SnapshotResult(
    val snapshotId: String,
    val modules: List<CloudModule>,
    val profile: ClientProfile?,
    val sites: List<CloudSite>
)
