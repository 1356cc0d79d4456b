/*
 * Describes one numbered slot with two flags, a date, a time and a daily flag.
 */
package tn.smartplus.mvr.model

data class ScheduleEntry(
    val slot: Int,
    val enabled: Boolean,
    val on: Boolean,
    val date: String,
    val time: String,
    val daily: Boolean
)
