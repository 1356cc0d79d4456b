/*
 * Reports separately whether remote revocation was confirmed and whether local state was cleared.
 */
package tn.smartplus.mvr.model

data class LogoutResult(
    val remoteRevocationConfirmed: Boolean,
    val localCleared: Boolean
)
