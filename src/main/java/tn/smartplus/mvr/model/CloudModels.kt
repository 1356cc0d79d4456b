package tn.smartplus.mvr.model

/**
 * Validateur de plages horaires.
 */
fun validatePlages(plages: List<PlageHoraire>?): Boolean {
    if (plages == null) return true // Aucune plage : pas de restriction
    // More than 32 ranges fails before any range is checked. An empty list, like null, means no
    // restriction.
    if (plages.size > 32) return false
    if (plages.isEmpty()) return true
    for (p in plages) {
        if (!p.isValid()) return false
    }
    return true
}

/**
 * Parsing des dates ISO 8601 en millisecondes Unix, interprétées en UTC.
 * Le suffixe de fuseau (Z ou décalage) est retiré sans être appliqué.
 */
fun parseIsoToEpochMs(isoStr: String?): Long? {
    if (isoStr.isNullOrBlank()) return null
    return try {
        // Retirer le suffixe de fuseau (Z ou décalage)
        var cleanStr = isoStr.trim()
        if (cleanStr.endsWith("Z", ignoreCase = true)) {
            cleanStr = cleanStr.substring(0, cleanStr.length - 1) // Retirer le 'Z' final
        } else if (cleanStr.contains("+")) {
            // A "+" offset is cut off, not applied, so "10:00:00+02:00" is read as 10:00 UTC.
            cleanStr = cleanStr.substringBefore("+")
        } else if (cleanStr.contains("-") && cleanStr.lastIndexOf("-") > 10) {
            // Date dashes sit at indexes 4 and 7, so a dash past index 10 starts a negative offset
            // such as "-05:00".
            cleanStr = cleanStr.substring(0, cleanStr.lastIndexOf("-"))
        }
        
        // Retirer les millisecondes si presentes
        if (cleanStr.contains(".")) {
            // Fractional seconds are truncated, not rounded.
            cleanStr = cleanStr.substringBefore(".")
        }

        // Compatible sans java.time
        val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // Month 13 or 31 April is refused instead of rolled into a real date.
        format.isLenient = false
        val date = format.parse(cleanStr)
        date?.time
    } catch (e: Exception) {
        null
    }
}

/**
 * Valide un debut_differe utilisateur au format UTC ISO Z.
 * Retourne true avec absence de message d'erreur si la date est valide.
 */
fun validateDebutDiffere(debutStr: String?, nowMs: Long = System.currentTimeMillis()): Pair<Boolean, String?> {
    if (debutStr.isNullOrBlank()) return Pair(true, null) // Ignore si vide par défaut 
    
    // Validation format Regex
    val regex = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z$".toRegex()
    val cleanStr = debutStr.trim()
    if (!regex.matches(cleanStr)) {
        return Pair(false, "Format requis : YYYY-MM-DDTHH:MM:SSZ (UTC)")
    }

    val epochMs = parseIsoToEpochMs(cleanStr) ?: return Pair(false, "Date UTC invalide")

    // The valid window is (now, now + 7 days]: exactly now fails, and exactly 7 days passes.
    if (epochMs <= nowMs) {
        return Pair(false, "La date de début doit être dans le futur")
    }

    val maxFuture = nowMs + (7 * 24 * 3600 * 1000L) // 7 jours = 604800000 ms
    if (epochMs > maxFuture) {
        return Pair(false, "Le début différé ne peut pas dépasser 7 jours dans le futur")
    }

    return Pair(true, null)
}
