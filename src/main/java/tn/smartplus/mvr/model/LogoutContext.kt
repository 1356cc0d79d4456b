package tn.smartplus.mvr.model

/**
 * Instantané pris au moment de la déconnexion.
 */
data class LogoutContext(
    val tokensToRevoke: AuthTokens?,
    val localCleared: Boolean,
    val epochAtLogout: Long
)
