/*
 * Immutable value pairing a module action with its account, optional arguments, id, epoch and
 * expiry.
 */
package tn.smartplus.mvr.viewmodel

data class CommandIntention(
    val epoch: Long,
    val accountId: String,
    val moduleId: String,
    val action: String,
    val arguments: Map<String, Any>?,
    val commandId: String,
    val expiresAt: Long
)
