/*
 * Describes one cloud module as a data class whose JSON keys are mapped through Gson's
 * SerializedName annotations. Its derived properties compare the free-text droit and disponibilite
 * strings case-insensitively: for example, droit "Commande" grants canCommand but not
 * isProprietaire. The fuseauHoraire property reads through the optional parameters summary.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/** Module résumé. */
data class CloudModule(
    val id: String = "",
    val nom: String = "",
    val modele: String = "",
    val protocole: String = "",
    val statut: String = "",

    @SerializedName("version_firmware") val versionFirmware: String = "",
    @SerializedName("site_id") val siteId: String? = null,

    /** 'proprietaire' | 'administration' | 'commande' | ... */
    val droit: String = "",

    val sorties: List<Int> = listOf(1, 2),

    @SerializedName("plages_autorisees")
    val plagesAutorisees: Any? = null,

    @SerializedName("peut_configurer") val peutConfigurer: Boolean = false,
    @SerializedName("permissions_avancees_actives") val permissionsAvanceesActives: Boolean = false,

    val disponibilite: String = "inconnue",
    val parametres: CloudModuleParametersSummary? = null,

    @SerializedName("date_association") val dateAssociation: String? = null
) {
    /** Module joignable (online). */
    val isOnline: Boolean get() = disponibilite.equals("online", ignoreCase = true)

    /** Propriétaire du module. */
    val isProprietaire: Boolean get() = droit.equals("proprietaire", ignoreCase = true)

    /** A accès de commande (proprietaire / administration / commande). */
    val canCommand: Boolean get() =
        droit.equals("proprietaire", ignoreCase = true) ||
        droit.equals("administration", ignoreCase = true) ||
        droit.equals("commande", ignoreCase = true)

    /**
     * Gives "UTC" when parametres is null or when its fuseauHoraire is null, but an empty string
     * is returned unchanged.
     */
    val fuseauHoraire: String get() = parametres?.fuseauHoraire ?: "UTC"
}
