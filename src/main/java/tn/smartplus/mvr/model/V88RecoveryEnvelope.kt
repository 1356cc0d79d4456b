package tn.smartplus.mvr.model

// ── Envelope de reprise : état persisté d'une transaction en cours,
// avec le mot de passe rotaté et le certificat CA éventuels.
data class V88RecoveryEnvelope(
    val schemaVersion: Int = 2,
    val targetUid: String,
    val targetCleanId: String = "",
    val originalModule: MvrModule,    // module avant staging
    val candidateModule: MvrModule,   // état local du module candidat pendant la recovery
    val newRouterPassword: String? = null,
    val caCertPem: String? = null,
    val phase: String = "PRE_STAGING",   // nom d'une V88RecoveryPhase
    val timestampMs: Long = System.currentTimeMillis(),
)
