/*
 * Subscription reply whose fields all default to null; the JSON key calcule_le binds to calculeLe.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class SubscriptionResponse(
    val offre: CloudOffer? = null,
    val source: String? = null,
    val abonnement: CloudSubscription? = null,
    @SerializedName("calcule_le") val calculeLe: String? = null
)
