/*
 * Models a Gson-deserialized temporary access grant and decides whether it is usable at a given
 * epoch-millisecond time, which defaults to the current clock.
 */
package tn.smartplus.mvr.model

import com.google.gson.annotations.SerializedName

data class TemporaryAccess(
    val id: String = "",
    @SerializedName("module_id") val moduleId: String = "",
    val nom: String = "",
    @SerializedName("debut_le") val debutLe: String? = null,
    @SerializedName("expire_le") val expireLe: String? = null,
    @SerializedName("max_utilisations") val maxUtilisations: Int = 1,
    val utilisations: Int = 0,
    val sorties: List<Int> = emptyList(),
    val action: String = "",
    val arguments: Map<String, Any?>? = null,
    @SerializedName("revoque_le") val revoqueLe: String? = null,
    @SerializedName("cree_le") val creeLe: String? = null
) {
    fun isRevoked(): Boolean = revoqueLe != null

    /**
     * With the defaults of zero uses and a limit of one, a grant is usable until one use makes it
     * exhausted (1 >= 1), and a limit of zero is exhausted from the start.
     */
    fun isExhausted(): Boolean = utilisations >= maxUtilisations

    @JvmOverloads
    fun isFuture(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (debutLe.isNullOrBlank()) return false
        // When the parse helper returns null, this bound stays open rather than blocking access,
        // and isExpired handles its date the same way.
        val debutMs = parseIsoToEpochMs(debutLe) ?: return false
        return nowMs < debutMs
    }

    @JvmOverloads
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        if (expireLe.isNullOrBlank()) return false
        val expireMs = parseIsoToEpochMs(expireLe) ?: return false
        // The expiry instant itself already counts as expired, while isFuture treats the start
        // instant as already started.
        return nowMs >= expireMs
    }

    @JvmOverloads
    fun isTemporallyActive(nowMs: Long = System.currentTimeMillis()): Boolean {
        // Revocation and the use count are checked before any date parsing, so either one rules a
        // grant out whatever its dates say.
        if (isRevoked() || isExhausted()) return false
        if (isFuture(nowMs)) return false
        if (isExpired(nowMs)) return false
        return true
    }
}
