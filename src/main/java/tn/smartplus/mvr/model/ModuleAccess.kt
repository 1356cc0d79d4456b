/*
 * Gson-mapped grant of a client's access to a module, with helpers that derive from its revocation
 * and expiry timestamps whether the grant is currently active.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class ModuleAccess(
    @SerializedName("client_id") val clientId: String = "",
    @SerializedName("module_id") val moduleId: String = "",
    val droit: String = "",
    val sorties: List<Int> = listOf(1, 2),
    @SerializedName("plages_autorisees") val plagesAutorisees: List<PlageHoraire> = emptyList(),
    @SerializedName("autoriser_config") val autoriserConfig: Boolean = false,
    @SerializedName("expire_le") val expireLe: String? = null,
    @SerializedName("revoque_le") val revoqueLe: String? = null,
    @SerializedName("cree_le") val creeLe: String? = null
) {
    // An unparseable expiry date is treated as not expired.
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        // A null or blank expiry means the grant never expires.
        val exp = expireLe ?: return false
        if (exp.isBlank()) return false
        return parseIsoToEpochMs(exp)?.let {
            // The expiry instant itself counts as expired: a nowMs equal to the parsed time
            // returns true.
            nowMs >= it
        } ?: false
    }

    /**
     * Any non-null value, even an empty string, marks the grant revoked.
     */
    val isRevoked: Boolean get() = revoqueLe != null

    /**
     * This lets Java callers use isActive() without passing a time.
     */
    @JvmOverloads
    fun isActive(nowMs: Long = System.currentTimeMillis()): Boolean =
        revoqueLe == null && !isExpired(nowMs)
}
