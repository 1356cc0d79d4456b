/*
 * Holds a draft's MQTT details: module UID, host, user and CA fingerprint.
 */
package tn.smartplus.mvr.security

data class MqttDraftMeta(
    val moduleUid: String = "",
    val mqttHost: String = "",
    val mqttUser: String = "",
    val caFingerprint: String = ""
)
