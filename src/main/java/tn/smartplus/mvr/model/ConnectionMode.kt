package tn.smartplus.mvr.model

/** Chemin de connexion MQTT. */
enum class ConnectionMode(val label: String) {
    AUTO("Auto"),
    INTERNET("Internet"),
    /**
     * The label is display text and differs from the enum name.
     */
    LOCAL("Point d'accès")
}
