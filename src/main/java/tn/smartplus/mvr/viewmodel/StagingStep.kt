package tn.smartplus.mvr.viewmodel

/** Sequential command step in the v88 module configuration flow. */
internal data class StagingStep(
    val command: String,
    val stepLabel: String,
    val matchesResponse: (String) -> Boolean
)
