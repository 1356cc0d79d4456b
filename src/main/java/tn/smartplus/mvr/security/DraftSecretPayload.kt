/*
 * Bundles a draft's secrets: MQTT password, CA certificate PEM and Wi-Fi password.
 */
package tn.smartplus.mvr.security

data class DraftSecretPayload(
    val mqttPassword: String = "",
    val caCertPem: String = "",
    val wifiPassword: String = ""
)
