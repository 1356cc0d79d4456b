/*
 * Groups an API token, MQTT password and Wi-Fi password for one module.
 */
package tn.smartplus.mvr.security

data class ModuleSecretEntry(
    val apiToken: String = "",
    val mqttPassword: String = "",
    val wifiPassword: String = ""
)
