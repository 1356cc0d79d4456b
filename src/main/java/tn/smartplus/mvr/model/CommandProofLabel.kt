package tn.smartplus.mvr.model

/**
 * Libellé de preuve d'une commande Cloud. `"incertaine"` (statut ou preuve) et
 * `noProof = true` donnent toujours « Non confirmée ».
 */
fun commandProofLabel(proof: String, status: String?, noProof: Boolean = false): String {
    if (noProof || status == "incertaine" || proof == "incertaine") return "Non confirmée"
    return when {
        // Checked in order, so a sensor proof wins even when the status is only "publiee".
        proof == "capteur" || status == "confirmee_physiquement" -> "Confirmée par un capteur"
        proof == "accuse_module" || status == "executee" || status == "acceptee" ->
            "Confirmée par le module (position non mesurée)"
        // Reached after the module checks, so status "executee" outranks proof
        // "publication_seule".
        proof == "publication_seule" || status == "publiee" -> "En attente d'exécution"
        else -> "Aucune preuve"
    }
}
