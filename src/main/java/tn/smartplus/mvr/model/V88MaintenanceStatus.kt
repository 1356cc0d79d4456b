/*
 * Gathers checks from a module status into one snapshot; both readiness properties need the
 * required fields, version 88, a mounted file system, a zero dirty count, idle outputs and no
 * persist error.
 */
package tn.smartplus.mvr.model

data class V88MaintenanceStatus(
    val rawStatus: ModuleStatus,
    val hasRequiredFields: Boolean,
    val isVersion88: Boolean,
    val isFsMounted: Boolean,
    val isDirtyZero: Boolean,
    val areOutputsIdle: Boolean,
    val hasPersistError: Boolean,
    val lastResponse: String,
    val missingFieldDetails: String? = null
) {
    val isReadyForStaging: Boolean
        get() = hasRequiredFields &&
        isVersion88 &&
        isFsMounted &&
        isDirtyZero &&
        areOutputsIdle &&
        !hasPersistError

    val isReadyForApply: Boolean
        get() = hasRequiredFields &&
        isVersion88 &&
        isFsMounted &&
        isDirtyZero &&
        areOutputsIdle &&
        !hasPersistError
}
