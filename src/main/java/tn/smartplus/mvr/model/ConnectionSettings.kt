package tn.smartplus.mvr.model

/**
 * Réglages de connexion MQTT : hôte et port du broker. Le port fixe le transport :
 * 8883 = MQTT over TLS.
 */
data class ConnectionSettings(
    val brokerHost: String = "mqtt.tn",
    val brokerPort: Int = 8883,
) {
    /** 8883 = TLS (ssl://) ; sinon tcp://. */
    val isTls: Boolean get() = brokerPort == 8883

    /** URI complète : ssl://hôte:port ou tcp://hôte:port. */
    val serverUri: String
        get() = "${if (isTls) "ssl://" else "tcp://"}${brokerHost.trim()}:$brokerPort"
}
