/*
 * Pairs an MQTT host with the CA certificate downloaded for it.
 */
package tn.smartplus.mvr.network

import tn.smartplus.mvr.util.NormalizedCertificate

data class DownloadedMqttCa(
    val mqttHost: String,
    val certificate: NormalizedCertificate
)
