/*
 * Pairs a module with an epoch and transport, and exposes the module's uid.
 */
package tn.smartplus.mvr.model

data class PendingLocalV88Target(
    val module: MvrModule,
    val epoch: Long,
    val transport: ActiveTransport,
) {
    val uid: String get() = module.uid
}
