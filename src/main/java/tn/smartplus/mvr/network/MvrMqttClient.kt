/*
 * Keeps the shape of an MQTT client but does no network work: connect, sendCommand and
 * sendCommandWithAck each return a failed Result holding UnsupportedOperationException. The
 * connection flags change only in switchModule and disconnect, and neither sets them to true. As a
 * result, isMqttAvailable stays false. The companion maps firmware error strings to French
 * messages for the user interface.
 */
package tn.smartplus.mvr.network

import com.google.gson.Gson
import tn.smartplus.mvr.model.ConnectionSettings
import tn.smartplus.mvr.model.ModuleStatus
import tn.smartplus.mvr.model.MvrModule

/**
 * Compatibilité de type uniquement. Les connexions MQTT directes ne sont pas
 * prises en charge : la connexion et les commandes échouent toujours.
 */
class MvrMqttClient(
    private val onStatusReceived: ((ModuleStatus) -> Unit)? = null,
    private val onAvailabilityChanged: ((Boolean) -> Unit)? = null,
    private val onConnectionStateChanged: ((Boolean, String) -> Unit)? = null,
) {
    /**
     * Set by switchModule and read only as the default for connect's initialModule.
     */
    private var currentModule: MvrModule? = null
    @Volatile var isBrokerConnected: Boolean = false
        private set
    @Volatile var isModuleOnline: Boolean = false
        private set
    @Volatile private var latestStatus: ModuleStatus? = null
    private val gson = Gson()

    fun getLatestStatus(): ModuleStatus? = latestStatus

    /**
     * Clears the cached status and marks the module offline, so getLatestStatus never returns a
     * status from the previous module.
     */
    fun switchModule(newModule: MvrModule?) {
        currentModule = newModule
        latestStatus = null
        isModuleOnline = false
    }

    suspend fun connect(
        settings: ConnectionSettings?,
        initialModule: MvrModule? = currentModule
    ): Result<Unit> = Result.failure(
        UnsupportedOperationException("Connexion MQTT directe désactivée en version 7a1 : le transport distant utilise l'API HTTPS")
    )

    /**
     * Clears both flags; there is no open connection to close.
     */
    suspend fun disconnect() {
        isBrokerConnected = false
        isModuleOnline = false
    }

    suspend fun sendCommand(command: String?): Result<Unit> {
        return Result.failure(UnsupportedOperationException("Envoi direct MQTT désactivé en version 7a1"))
    }

    /**
     * L'envoi direct via un broker MQTT n'existe plus : cette méthode échoue
     * toujours et ne renvoie jamais de réponse simulée.
     */
    suspend fun sendCommandWithAck(
        command: String?,
        expectedAck: String?,
        maxRetries: Int = 1
    ): Result<String> {
        return Result.failure(UnsupportedOperationException("Envoi direct MQTT désactivé en version 7a1 : aucune réponse simulée"))
    }

    /**
     * True only when both flags are set; with the code shown, both stay false.
     */
    fun isMqttAvailable(): Boolean {
        return isBrokerConnected && isModuleOnline
    }

    companion object {
        private const val TAG = "MvrMqttClient"

        /**
         * Traduit les codes d'erreur techniques du firmware en messages
         * lisibles en français pour l'interface utilisateur.
         */
        fun translateFirmwareError(rawError: String): String = when (rawError.trim()) {
            "ERR value" -> "Valeur de paramètre invalide (ERR value)"
            "ERR syntax" -> "Erreur de syntaxe dans la commande (ERR syntax)"
            "ERR memory" -> "Mémoire RAM insuffisante sur le module (ERR memory)"
            "ERR nothing staged" -> "Aucun paramètre en attente d'enregistrement (ERR nothing staged)"
            "ERR token invalid" -> "Jeton API invalide (8 à 63 car. sans +, /, #, espace)"
            "ERR CA chunk" -> "Morceau de certificat CA invalide"
            "ERR CA incomplete" -> "Certificat CA incomplet ou corrompu"
            "ERR CA crc" -> "Erreur de contrôle CRC32 du certificat CA"
            "ERR CA pem" -> "Format de certificat PEM invalide"
            "ERR CA no upload" -> "Aucun téléversement de certificat CA en cours"
            "ERR ca write" -> "Erreur d'écriture flash du certificat CA"
            "ERR save" -> "Erreur d'enregistrement flash des paramètres"
            "ERR fs" -> "Erreur du système de fichiers SPIFFS"
            "ERR unsupported command" -> "Commande non supportée (le module utilise un firmware antérieur à V88)"
            else -> when {
                // Exact codes are compared case-sensitively after trimming, and this prefix match
                // covers any "ERR busy" variant with trailing text. An unknown code is returned
                // exactly as received, untrimmed.
                rawError.trim().startsWith("ERR busy") -> "Module occupé (relais/minuteur actif ou sauvegarde flash en cours). Patientez quelques secondes."
                else -> rawError
            }
        }
    }
}
