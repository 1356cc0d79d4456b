package tn.smartplus.mvr.model

// ── Phase de la transaction de reprise ─
enum class V88RecoveryPhase {
    /**
     * Envelopes store the phase by name, so renaming a constant breaks saved values.
     */
    PRE_STAGING,
    STAGING_IN_PROGRESS,
    READY_FOR_APPLY,
    APPLY_REQUESTED,
    APPLY_SENT,
    APPLY_OBSERVED,
    POST_REBOOT_OBSERVED,
    CLEANUP_PENDING,
}
