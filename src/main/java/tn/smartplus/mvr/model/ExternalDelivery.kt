/*
 * One entry of ExternalChannels.livraisons, where code stays null unless the data supplies it.
 */
package tn.smartplus.mvr.model

data class ExternalDelivery(
    val id: String = "",
    val canal: String = "",
    val statut: String = "",
    val code: String? = null
)
