/*
 * Models one SMART+ module invitation read from snake_case JSON through Gson, with Kotlin defaults
 * on every field. Its status is derived from the nullable timestamps: isPending combines
 * acceptance, revocation and isExpired, which parses expireLe through parseIsoToEpochMs.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

/**
 * Une invitation à un module SMART+.
 */
data class InvitationResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("module_id") val moduleId: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("droit") val droit: String = "",
    @SerializedName("sorties") val sorties: List<Int> = listOf(1, 2),
    @SerializedName("plages_autorisees") val plagesAutorisees: List<PlageHoraire> = emptyList(),
    @SerializedName("autoriser_config") val autoriserConfig: Boolean = false,
    @SerializedName("expire_le") val expireLe: String? = null,
    @SerializedName("accepte_le") val accepteLe: String? = null,
    @SerializedName("revoque_le") val revoqueLe: String? = null,
    @SerializedName("cree_le") val creeLe: String? = null,
    @SerializedName("email_status") val emailStatus: String? = null
) {
    /** `true` si une échéance est définie, lisible et atteinte à [nowMs]. */
    @JvmOverloads
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        // A missing or blank deadline means the invitation never expires.
        if (expireLe.isNullOrBlank()) return false
        // A deadline that cannot be parsed also counts as not expired, so this never throws.
        val ts = parseIsoToEpochMs(expireLe) ?: return false
        // The check is inclusive: nowMs 1000 against ts 1000 returns true.
        return nowMs >= ts
    }

    /** Ni acceptée, ni révoquée, ni expirée à [nowMs]. */
    @JvmOverloads
    fun isPending(nowMs: Long = System.currentTimeMillis()): Boolean =
        accepteLe == null && revoqueLe == null && !isExpired(nowMs)

    /**
     * This only tests that the field is present; the timestamp is not parsed.
     */
    val isAccepted: Boolean get() = accepteLe != null
    val isRevoked: Boolean get() = revoqueLe != null
}
