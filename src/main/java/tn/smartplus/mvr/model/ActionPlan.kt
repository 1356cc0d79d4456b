/*
 * Value holder where mode defaults to "now" and every other field starts empty or zero.
 */
package tn.smartplus.mvr.model

data class ActionPlan(
    val action: String = "",
    val sortie: Int = 0,
    val mode: String = "now",
    val heure: String = "",
    val jours: List<Int> = emptyList()
)
