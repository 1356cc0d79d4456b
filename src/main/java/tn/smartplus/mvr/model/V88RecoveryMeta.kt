/*
 * Holds a recovery target's ids, phase name and creation timestamp, without the modules, password
 * or certificate.
 */
package tn.smartplus.mvr.model

data class V88RecoveryMeta(
    val schemaVersion: Int = 2,
    val targetUid: String,
    val targetCleanId: String = "",
    val phase: String = "PRE_STAGING",
    val timestampMs: Long = System.currentTimeMillis(),
)
