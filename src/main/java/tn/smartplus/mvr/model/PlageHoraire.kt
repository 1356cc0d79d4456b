/*
 * Holds a weekly time range of days and HH:MM bounds, with validation for one range or for a list.
 */
package tn.smartplus.mvr.model

data class PlageHoraire(
    val jours: List<Int> = emptyList(),  // Valeurs de 1 à 7
    val debut: String = "",              // Format HH:MM (ex: "08:00")
    val fin: String = ""                 // Format HH:MM (ex: "18:00")
) {
    fun isValid(): Boolean {
        if (jours.isEmpty() || jours.size > 7) return false
        if (jours.any { it !in 1..7 }) return false
        // Duplicate days fail: [1, 1] passes the size and range checks but fails here.
        if (jours.distinct().size != jours.size) return false
        // Only equal bounds are rejected; a debut later than fin still passes.
        return isValidTimeFormat(debut) && isValidTimeFormat(fin) && debut != fin
    }

    companion object {
        fun isValidTimeFormat(t: String?): Boolean {
            // The length of 5 requires zero-padding: "8:00" fails, "08:00" passes.
            if (t.isNullOrBlank() || t.length != 5) return false
            val parts = t.split(":")
            if (parts.size != 2) return false
            val h = parts[0].toIntOrNull() ?: return false
            val m = parts[1].toIntOrNull() ?: return false
            return h in 0..23 && m in 0..59
        }

        fun validatePlages(plages: List<PlageHoraire>?): Boolean {
            // A null list counts as valid, and more than 32 ranges fail.
            if (plages == null) return true
            if (plages.size > 32) return false
            return plages.all { it.isValid() }
        }
    }
}
