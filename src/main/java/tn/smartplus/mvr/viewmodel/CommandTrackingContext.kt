/*
 * Immutable record of a command's ids and two epochs; the start time defaults to the wall-clock
 * moment of construction.
 */
package tn.smartplus.mvr.viewmodel

data class CommandTrackingContext(
    val commandId: String,
    val moduleId: String,
    val accountId: String,
    val backendEpoch: Long,
    val selectionEpoch: Long,
    val startedAtMs: Long = System.currentTimeMillis()
)
