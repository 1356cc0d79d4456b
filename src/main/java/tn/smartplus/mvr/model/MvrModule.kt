/*
 * Holds one module's identity, API token, output labels and Wi-Fi/MQTT provisioning settings as an
 * immutable record, and builds its MQTT topic strings from the trimmed id. Each validator in the
 * companion returns null when a value is acceptable, or else the French message for the first rule
 * it breaks. The checks run in a fixed order, so the message shown is always the earliest failure.
 * generateRandomToken draws only from characters that the API-token rules accept.
 */
package tn.smartplus.mvr.model

import java.security.SecureRandom
import java.util.UUID
import kotlin.text.Charsets

data class MvrModule(
    val uid: String = UUID.randomUUID().toString(),
    val id: String = "",
    val name: String = "Nouveau module",
    val apiToken: String = "",
    val output1Name: String = "Sortie 1 · Montée",
    val output2Name: String = "Sortie 2 · Descente",

    // Provisioning
    val wifiSsid: String = "",
    val wifiPassword: String = "",
    val mqttHost: String = "",
    val mqttUser: String = "",
    val mqttPassword: String = "",
    val caFingerprint: String = ""
) {
    fun getCleanId(): String = id.trim()
    fun isConfigured(): Boolean = getCleanId().isNotBlank()

    /**
     * Recomputed on every read, this is true only when validateV88Token finds no broken rule for
     * the untrimmed token.
     */
    val isTokenValid: Boolean get() = validateV88Token(apiToken) == null

    /** Topic de commande */
    val commandTopic: String
        get() = "mvr/${getCleanId()}/${apiToken.trim()}/cmd"

    /** Topic de session */
    val sessionTopic: String
        get() = "mvr/${getCleanId()}/session"

    /** Topic d'état global */
    val stateTopic: String
        get() = "mvr/${getCleanId()}/state"

    /** Topic de présence */
    val availabilityTopic: String
        get() = "mvr/${getCleanId()}/availability"

    companion object {
        /**
         * The token becomes its own level of commandTopic, so '/' (level separator) and '+' or '#'
         * (MQTT wildcards) are rejected. The space gets its own check before the 33..126 range
         * test so it receives a specific message. For example, "abc" fails with "3/8 octets min.".
         */
        fun validateV88Token(token: String): String? {
            val bytes = token.toByteArray(Charsets.US_ASCII)
            // canEncode runs before the blank and length checks, so a short non-ASCII token
            // reports the character rule rather than its length.
            if (!Charsets.US_ASCII.newEncoder().canEncode(token)) {
                return "Caractères ASCII imprimables uniquement (33 à 126)"
            }
            if (token.isBlank()) return "Le jeton API / mot de passe AP est requis"
            if (bytes.size < 8) return "Longueur insuffisante (${bytes.size}/8 octets min.)"
            if (bytes.size > 63) return "Longueur excessive (${bytes.size}/63 octets max.)"
            if (token.contains(' ')) return "Les espaces sont strictement interdits"
            if (token.contains('+')) return "Le caractère '+' est interdit"
            if (token.contains('/')) return "Le caractère '/' est interdit"
            if (token.contains('#')) return "Le caractère '#' est interdit"
            if (token.any { it.code !in 33..126 }) return "Caractères ASCII imprimables uniquement (33 à 126)"
            return null
        }

        /**
         * An empty password returns null, so the field is optional. Otherwise it must be 8 to 63
         * bytes, and unlike the API token, spaces (code 32) are allowed.
         */
        fun validateRouterPassword(pwd: String): String? {
            if (pwd.isEmpty()) return null
            val bytes = pwd.toByteArray(Charsets.US_ASCII)
            if (!Charsets.US_ASCII.newEncoder().canEncode(pwd)) {
                return "Caractères ASCII imprimables uniquement (32 à 126)"
            }
            if (bytes.size < 8) return "Le mot de passe Wi-Fi du routeur doit comporter au moins 8 caractères (actuel: ${bytes.size})"
            if (bytes.size > 63) return "Le mot de passe Wi-Fi du routeur ne doit pas dépasser 63 caractères (actuel: ${bytes.size})"
            if (pwd.any { it.code !in 32..126 }) return "Caractères ASCII imprimables uniquement (32 à 126)"
            return null
        }

        /**
         * An empty SSID passes, and the only other limits are ASCII content and a maximum of 32
         * bytes.
         */
        fun validateSsid(ssid: String): String? {
            val bytes = ssid.toByteArray(Charsets.US_ASCII)
            if (!Charsets.US_ASCII.newEncoder().canEncode(ssid)) {
                return "Caractères ASCII imprimables uniquement (32 à 126)"
            }
            if (bytes.size > 32) return "Le SSID ne doit pas dépasser 32 octets (actuel: ${bytes.size})"
            if (ssid.isNotEmpty() && ssid.any { it.code !in 32..126 }) return "Caractères ASCII imprimables uniquement"
            return null
        }

        /**
         * The checks run as blank, then over 64 bytes, then scheme, port or path separators, then
         * the allowed-character regex. For example, "mqtt.tn:8883" stops at the ':' check.
         */
        fun validateMqttHost(host: String): String? {
            if (host.isBlank()) return "L'hôte MQTT ne peut pas être vide"
            val bytes = host.toByteArray(Charsets.US_ASCII)
            if (bytes.size > 64) return "L'hôte ne doit pas dépasser 64 caractères"
            if (host.contains("://") || host.contains(':') || host.contains('/')) {
                return "L'hôte ne doit comporter ni URL ni port (ex: mqtt.tn)"
            }
            if (!host.matches(Regex("^[a-zA-Z0-9._-]+$"))) {
                return "Caractères autorisés : lettres, chiffres, '.', '-', '_'"
            }
            return null
        }

        /**
         * label is inserted into every message, so one function serves both MQTT user and
         * password. Spaces are accepted here.
         */
        fun validateMqttCredential(value: String, label: String): String? {
            if (value.isBlank()) return "$label ne peut pas être vide"
            val bytes = value.toByteArray(Charsets.US_ASCII)
            if (!Charsets.US_ASCII.newEncoder().canEncode(value)) {
                return "$label doit contenir des caractères ASCII imprimables"
            }
            if (bytes.size > 64) return "$label ne doit pas dépasser 64 caractères"
            if (value.any { it.code !in 32..126 }) return "$label doit contenir des caractères ASCII imprimables"
            return null
        }

        /**
         * The alphabet contains no space, '+', '/' or '#', so any length from 8 to 63 passes
         * validateV88Token. The default of 24 does. A new SecureRandom is created on each call.
         */
        fun generateRandomToken(length: Int = 24): String {
            val random = SecureRandom()
            val chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!\$%&*-_=."
            return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
        }
    }
}
