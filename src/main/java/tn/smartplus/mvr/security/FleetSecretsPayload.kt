/*
 * Wraps a map from string keys to per-module secret entries, empty by default.
 */
package tn.smartplus.mvr.security

import kotlin.collections.emptyMap

data class FleetSecretsPayload(
    val secrets: Map<String, ModuleSecretEntry> = emptyMap()
)
