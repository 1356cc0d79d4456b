/*
 * Formats an offer price held in millimes as a TND label, adding "/an" for annual billing.
 */
package tn.smartplus.mvr.model

import java.util.Locale

/**
 * Affichage du prix d'une offre (CloudOffer.prixMillimes, en millimes).
 */
fun CloudOffer.displayPrice(): String = when {
    prixMillimes == null || prixMillimes < 0 -> "Prix non configuré"
    prixMillimes == 0L -> "Gratuit avec le module"
    else -> {
        // Whole dinars print without decimals, for example 12000 gives "12". Otherwise the French
        // locale gives three decimals with a comma, for example 12500 gives "12,500".
        val tnd = if (prixMillimes % 1000 == 0L) "${prixMillimes / 1000}"
        else "%.3f".format(Locale.FRANCE, prixMillimes / 1000.0)
        val periode = if (fonctions?.get("facturation_periode") == "annuelle") "/an" else ""
        "$tnd TND$periode"
    }
}
