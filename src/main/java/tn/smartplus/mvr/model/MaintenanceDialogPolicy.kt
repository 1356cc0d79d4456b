/*
 * Decides from the transport, active module, cloud flag and busy flag whether the maintenance
 * dialog may start an action, and whether a pending local target may still be confirmed. Each
 * check depends only on its arguments, so callers must pass the current state on every call.
 * Factory reset is always reported as disabled.
 */
package tn.smartplus.mvr.model

object MaintenanceDialogPolicy {
    const val AP_ONLY_LOCAL_REQUIRED_MESSAGE =
        "Le mode Point d'accès seul nécessite une connexion locale " +
            "(Point d'accès du module)"
    const val FACTORY_RESET_DISABLED_MESSAGE =
        "Retour aux valeurs d'usine indisponible dans cette version"

    /**
     * All four conditions must hold. For example, LOCAL with a module but isBusy=true gives false.
     */
    fun canInitiateMaintenance(
        transport: ActiveTransport,
        activeModule: MvrModule?,
        isCloudActive: Boolean = false,
        isBusy: Boolean = false
    ): Boolean {
        if (transport != ActiveTransport.LOCAL) return false
        if (activeModule == null) return false
        if (isCloudActive) return false
        if (isBusy) return false
        return true
    }

    /**
     * A target captured at epoch 5 fails once the current epoch is 6, even for the same module.
     */
    fun isTargetValid(
        target: PendingLocalV88Target?,
        currentModule: MvrModule?,
        currentEpoch: Long,
        currentTransport: ActiveTransport,
        isCloudActive: Boolean = false
    ): Boolean {
        if (target == null) return false
        if (target.transport != ActiveTransport.LOCAL) return false
        if (currentTransport != ActiveTransport.LOCAL) return false
        if (isCloudActive) return false
        if (currentModule == null) return false
        // Modules are matched by uid alone, so other module fields may differ.
        if (target.module.uid != currentModule.uid) return false
        return target.epoch == currentEpoch
    }

    /**
     * Shares exactly the target-validity rule, so changing isTargetValid also changes when
     * confirming is allowed.
     */
    fun canConfirm(
        target: PendingLocalV88Target?,
        currentModule: MvrModule?,
        currentEpoch: Long,
        currentTransport: ActiveTransport,
        isCloudActive: Boolean = false
    ): Boolean = isTargetValid(
        target, currentModule, currentEpoch, currentTransport, isCloudActive
    )

    /**
     * The AP-only checkbox uses the same gate as starting maintenance.
     */
    fun isApOnlyCheckboxEnabled(
        transport: ActiveTransport,
        activeModule: MvrModule?,
        isCloudActive: Boolean = false,
        isBusy: Boolean = false
    ): Boolean = canInitiateMaintenance(transport, activeModule, isCloudActive, isBusy)

    /**
     * Returns false whatever the state.
     */
    fun isFactoryResetEnabled(): Boolean = false
}
