/*
 * Holds one module's MQTT broker settings, CA certificate data and Wi-Fi password as strings, each
 * empty by default; only moduleUid must be supplied.
 */
package tn.smartplus.mvr.model

data class MqttDraft(
    val moduleUid: String,
    val mqttHost: String = "",
    val mqttUser: String = "",
    val mqttPassword: String = "",
    val caCertPem: String = "",
    val caFingerprint: String = "",
    val wifiPassword: String = ""
) {
    /**
     * True only when every field except moduleUid and caFingerprint is blank, so a draft holding
     * just a fingerprint still counts as blank.
     */
    val isBlank: Boolean
        get() = mqttHost.isBlank() && mqttUser.isBlank() && mqttPassword.isBlank() && caCertPem.isBlank() && wifiPassword.isBlank()
}
