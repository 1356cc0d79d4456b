package tn.smartplus.mvr.viewmodel

/**
 * Two markers are equal only when both gen and cursor match; visible within this module only.
 */
internal data class InFlightMarker(val gen: Long, val cursor: String)
