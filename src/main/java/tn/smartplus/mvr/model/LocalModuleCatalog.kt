package tn.smartplus.mvr.model

/**
 * Fusionne le catalogue local ([local]) et la liste Cloud SMART+ ([cloud]) :
 * une entrée Cloud **propriétaire** sans ligne locale correspondante s’ajoute comme module affichable
 * (identifiant `cloud-local:…`).
 */
fun mergeOwnedLocalModules(local: List<MvrModule>, cloud: List<CloudModule>): List<MvrModule> {
    // Local entries keep their order and come first; Cloud-only modules are appended after them.
    val out = local.toMutableList()
    // Duplicate Cloud ids yield one module, built from the first occurrence.
    val phantoms = cloud
        .filter { it.isProprietaire && it.id.isNotBlank() }
        .distinctBy { it.id }
    for (cm in phantoms) {
        // A local module whose cleanId matches takes precedence, so no Cloud entry is added for
        // it.
        if (out.any { it.getCleanId() == cm.id }) continue
        out.add(
            MvrModule(
                uid = "cloud-local:${cm.id}",
                id = cm.id,
                name = cm.nom.takeIf { it.isNotBlank() } ?: "Module ${cm.id}",
                output1Name = cm.parametres?.nomSortie1?.takeIf { it.isNotBlank() } ?: "Sortie 1",
                output2Name = cm.parametres?.nomSortie2?.takeIf { it.isNotBlank() } ?: "Sortie 2"
            )
        )
    }
    return out
}

/** Seule entrée locale dont [MvrModule.cleanId] correspond à [hardwareId] ; `null` si aucune ou plusieurs. */
fun matchingLocalModule(local: List<MvrModule>, hardwareId: String): MvrModule? {
    if (hardwareId.isBlank()) return null
    // Two local entries with the same id give null instead of an arbitrary pick.
    return local.singleOrNull { it.getCleanId() == hardwareId }
}
