package tn.smartplus.mvr.model

import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.Gson
import com.google.gson.JsonElement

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

/**
 * Parseur strict du statut de maintenance V88.
 * Vérifie avec JsonParser la présence et le type des champs JSON avant la désérialisation.
 */
fun parseStrictMaintenanceStatus(rawJson: String?, fallbackStatus: ModuleStatus? = null): V88MaintenanceStatus {
    // A null or blank input keeps the fallback (or a default status) and derives the flags from
    // its fields, but never marks the result valid.
    if (rawJson.isNullOrBlank()) {
        val status = fallbackStatus ?: ModuleStatus()
        return V88MaintenanceStatus(
            status,
            false,
            status.version == 88,
            status.fs == 1,
            status.dirty == 0,
            status.isRelaysIdle,
            status.persistError != 0,
            status.last,
            "JSON brut absent ou vide"
        )
    }

    return try {
        // Parsing via JsonParser pour la vérification type-stricte
        val element = JsonParser.parseString(rawJson)
        // Arrays and primitives land here: every check is false and the persist error flag is
        // forced to true.
        if (!element.isJsonObject) {
            val status = fallbackStatus ?: ModuleStatus()
            return V88MaintenanceStatus(
                status,
                false,
                false,
                false,
                false,
                false,
                true,
                "",
                "La réponse n'est pas un objet JSON valide"
            )
        }
        val jsonObj = element.asJsonObject

        // These eight fields must be present, non-null and strict integers. "staged" is checked
        // only when present.
        val requiredFields = listOf("version", "fs", "dirty", "r1", "r2", "pending1", "pending2", "persist_error")
        val missingFields = mutableListOf<String>()
        val typeErrors = mutableListOf<String>()

        // 1. Validation de la présence et du type des champs critiques
        for (field in requiredFields) {
            if (!jsonObj.has(field) || jsonObj.get(field).isJsonNull) {
                missingFields.add(field)
            } else {
                val elem = jsonObj.get(field)
                if (!isStrictInteger(elem)) {
                    typeErrors.add("$field (attendu entier strict)")
                }
            }
        }
        if (jsonObj.has("staged") && !jsonObj.get("staged").isJsonNull) {
            val elem = jsonObj.get("staged")
            if (!isStrictInteger(elem)) {
                typeErrors.add("staged (attendu entier strict)")
            }
        }
        // 2. Validation des chaînes de caractères
        for (field in listOf("last", "ssid", "muser")) {
            if (jsonObj.has(field) && !jsonObj.get(field).isJsonNull) {
                val elem = jsonObj.get(field)
                if (!elem.isJsonPrimitive || !elem.asJsonPrimitive.isString) {
                    typeErrors.add("$field (attendu chaîne de caractères)")
                }
            }
        }

        val allErrors = missingFields.map { "manquant: $it" } + typeErrors

        // On any anomaly the status is still read leniently so callers keep the readable fields,
        // but the result stays invalid.
        if (allErrors.isNotEmpty()) {
            // Tenter de désérialiser de manière non stricte
            val statusFallback = try {
                Gson().fromJson(rawJson, ModuleStatus::class.java).copy(rawJson = rawJson)
            } catch (e: Exception) {
                fallbackStatus ?: ModuleStatus(rawJson = rawJson)
            }

            return V88MaintenanceStatus(
                statusFallback,
                false,
                statusFallback.version == 88,
                statusFallback.fs == 1,
                statusFallback.dirty == 0,
                statusFallback.isRelaysIdle,
                statusFallback.persistError != 0,
                statusFallback.last,
                "Anomalies de champs JSON V88 : ${allErrors.joinToString(", ")}"
            )
        }

        // 3. Si tous les champs requis V88 sont présents et typés correctement, désérialisation DTO
        val status = Gson().fromJson(rawJson, ModuleStatus::class.java).copy(rawJson = rawJson)

        // Validation above guarantees each field is a present numeric primitive.
        val isVersion88 = (jsonObj.get("version").asInt == 88)
        val isFsOk = (jsonObj.get("fs").asInt == 1)
        val isDirtyZero = (jsonObj.get("dirty").asInt == 0)
        val r1 = jsonObj.get("r1").asInt
        val r2 = jsonObj.get("r2").asInt
        val pending1 = jsonObj.get("pending1").asInt
        val pending2 = jsonObj.get("pending2").asInt
        // Idle only when both relays and both pending counters are zero.
        val isRelaysIdle = (r1 == 0 && r2 == 0 && pending1 == 0 && pending2 == 0)
        val persistError = jsonObj.get("persist_error").asInt
        val isPersistErrorPresent = (persistError != 0)
        // "last" is optional; it defaults to an empty string.
        val lastResponse = if (jsonObj.has("last") && !jsonObj.get("last").isJsonNull) jsonObj.get("last").asString else ""

        V88MaintenanceStatus(
            status,
            true,
            isVersion88,
            isFsOk,
            isDirtyZero,
            isRelaysIdle,
            isPersistErrorPresent,
            lastResponse
        )
    } catch (e: Exception) {
        // Malformed JSON or a Gson failure lands here, with the same all-false flags and persist
        // error as a non-object.
        val status = fallbackStatus ?: ModuleStatus()
        V88MaintenanceStatus(
            status,
            false,
            false,
            false,
            false,
            false,
            true,
            "",
            "Erreur de décodage JSON V88 : ${e.message}"
        )
    }
}

private fun isStrictInteger(element: JsonElement?): Boolean {
    if (element == null || !element.isJsonPrimitive) return false
    val prim = element.asJsonPrimitive
    if (!prim.isNumber) return false
    // 3.0 passes because 3.0 == 3, while 3.5 fails because its Long form is 3. A quoted "3" is
    // rejected earlier because it is not a number.
    val dVal = prim.asDouble
    val lVal = prim.asLong.toDouble()
    // Entier si la valeur décimale coïncide avec sa conversion en Long
    return dVal == lVal && !dVal.isNaN() && !dVal.isInfinite()
}

/**
 * Convertit le statut du module en statut de maintenance via le parseur strict.
 */
fun ModuleStatus.toMaintenanceStatus(): V88MaintenanceStatus {
    // The status itself is the fallback, so it is kept when rawJson is missing or unreadable.
    return parseStrictMaintenanceStatus(this.rawJson, this)
}
