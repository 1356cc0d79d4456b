package tn.smartplus.mvr.model

import java.time.Instant

/**
 * Every check must pass; a null module or subscription, or an "ia" function absent or false,
 * denies voice control.
 */
fun canUseVoiceControl(
    module: CloudModule?,
    subscription: SubscriptionResponse?,
    authenticated: Boolean,
    now: Instant = Instant.now(),
): Boolean =
    authenticated &&
        module != null &&
        module.isProprietaire &&
        module.statut == "actif" &&
        subscription?.offre?.fonctions?.get("ia") == true &&
        // Sans date de fin, l'abonnement est considéré valide ; une date illisible le rend invalide.
        subscription.abonnement?.finLe?.let { finLe ->
            runCatching { Instant.parse(finLe).isAfter(now) }.getOrDefault(false)
        } ?: true
