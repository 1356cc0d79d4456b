/*
 * Immutable snapshot of session tokens, account and client profile, tagged with epoch and revision
 * counters.
 */
package tn.smartplus.mvr.network

import tn.smartplus.mvr.model.ClientProfile

data class SessionSnapshot(
    val epoch: Long,
    val revision: Long,
    val accountId: String?,
    val accessToken: String,
    val refreshToken: String,
    val client: ClientProfile?,
)
