package tn.smartplus.mvr.viewmodel

/**
 * Two markers are equal only when both generation and cursor match; visible within this module only.
 */
internal data class InFlightMarker(val generation: Long, val cursor: String)
