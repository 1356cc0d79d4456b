package tn.smartplus.mvr.model

import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

/**
 * Module status payload. Fields missing from the payload keep their defaults.
 */
data class ModuleStatus(
    val version: Int = 86,       // module firmware version
    val r1: Int = 0,
    val r2: Int = 0,
    val pending1: Int = 0,
    val pending2: Int = 0,
    val interlock: Int = 1,
    @SerializedName("run_s") val runSeconds: Long = 10,
    val wifi: Int = 0,
    val mqtt: Int = 0,
    val clock: Int = 0,
    val fs: Int = 0,
    val dirty: Int = 0,
    @SerializedName("persist_error") val persistError: Int = 0,
    val heap: Long = 0,
    @SerializedName("min_heap") val minHeap: Long = 0,
    val accepted: Long = 0,
    val rejected: Long = 0,
    val last: String = "",
    @SerializedName("gateway_received_at") val gatewayReceivedAt: String? = null,

    // CA chain status
    val ca: Int = 0,             // 0 = no CA, 1 = firmware CA, 2 = user CA uploaded
    // bitmask: bit0 = params staged, bit1 = CA staged
    val staged: Int = 0,

    // SSID WiFi de la carte.
    val ssid: String = "",
    // Nom d'utilisateur MQTT de la carte.
    val muser: String = "",

    // Raw JSON (not part of Gson mapping)
    @Transient val rawJson: String? = null
) {
    /**
     * Exact match only, so the default of 86 and any other version read as false.
     */
    val isV88: Boolean get() = version == 88
    /** True if params were staged. */
    val isParamsStaged: Boolean get() = (staged and 1) != 0
    /** True if a custom CA is staged. */
    val isCaStaged: Boolean get() = (staged and 2) != 0
    /** True if no relay is active or pending. */
    val isRelaysIdle: Boolean get() = r1 == 0 && r2 == 0 && pending1 == 0 && pending2 == 0
    /** Busy if flash is dirty or relays are not idle. */
    val isBusyForConfig: Boolean get() = dirty == 1 || !isRelaysIdle

    /** Human-readable CA origin description. */
    val caDescription: String get() = when (ca) {
        1 -> "Certificat compilé (d'origine)"
        2 -> "Certificat CA personnalisé téléversé"
        else -> "Aucun certificat CA"
    }

    /**
     * Re-parses rawJson on every call; null when rawJson is absent, malformed, not an object, or
     * the field is missing, null or not a string.
     */
    fun getStringFieldOrNull(fieldName: String): String? {
        // Gson skips @Transient fields, so this is null unless the instance was built with
        // rawJson.
        val raw = rawJson ?: return null
        return try {
            val obj = JsonParser.parseString(raw).asJsonObject
            if (!obj.has(fieldName) || obj[fieldName].isJsonNull) return null
            val el = obj[fieldName]
            // A number like 86 returns null here, not "86".
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else null
        } catch (_: Exception) { null }
    }

    /**
     * An empty string still counts as present.
     */
    fun hasStringField(fieldName: String): Boolean =
        getStringFieldOrNull(fieldName) != null
}
