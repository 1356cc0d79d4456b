package tn.smartplus.mvr.network

import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.ConnectionMode

class ConnectionStateMachine(
    private val apiUnavailableThresholdMs: Long = 3000L,
    private val apiContinuousAvailableThresholdMs: Long = 5000L,
    private val localFailuresThreshold: Int = 3
) {
    var currentTransport: ActiveTransport = ActiveTransport.OFFLINE
        private set
    var connectionMode: ConnectionMode = ConnectionMode.AUTO
    var isConfiguring: Boolean = false

    private var apiBecameUnavailableTimestamp: Long? = null
    private var apiBecameAvailableTimestamp: Long? = null
    private var localConsecutiveFailures: Int = 0

    /**
     * Met à jour les états de disponibilité des transports et retourne un nouveau transport à appliquer 
     * si une transition est requise.
     * Ce moteur évite les bascules intempestives en exigeant des durées continues d'indisponibilité/disponibilité
     * et bloque les basculements pendant la configuration.
     */
    fun update(apiAvailable: Boolean, localAvailable: Boolean, nowMs: Long): ActiveTransport? {
        // 1. Mise à jour des chronomètres de stabilité de l'API Cloud
        if (apiAvailable) {
            apiBecameUnavailableTimestamp = null
            if (apiBecameAvailableTimestamp == null) {
                apiBecameAvailableTimestamp = nowMs
            }
        } else {
            apiBecameAvailableTimestamp = null
            if (apiBecameUnavailableTimestamp == null) {
                apiBecameUnavailableTimestamp = nowMs
            }
        }

        // 2. Mise à jour du compteur d'échecs du transport local
        if (localAvailable) {
            localConsecutiveFailures = 0
        } else {
            localConsecutiveFailures++
        }

        // Aucun basculement pendant la configuration
        if (isConfiguring) {
            return null
        }

        val oldTransport = currentTransport
        val target = computeTargetTransport(apiAvailable, localAvailable, nowMs)

        return if (target != oldTransport) {
            currentTransport = target
            
            // Remise à zéro des chronomètres de stabilité lors d'un basculement
            if (target == ActiveTransport.API) {
                apiBecameUnavailableTimestamp = null
            } else if (target == ActiveTransport.LOCAL) {
                apiBecameAvailableTimestamp = null
                localConsecutiveFailures = 0
            }
            
            target
        } else {
            null
        }
    }

    private fun computeTargetTransport(apiAvailable: Boolean, localAvailable: Boolean, nowMs: Long): ActiveTransport {
        return when (connectionMode) {
            ConnectionMode.INTERNET -> {
                if (apiAvailable) ActiveTransport.API else ActiveTransport.OFFLINE
            }
            ConnectionMode.LOCAL -> {
                if (localAvailable) ActiveTransport.LOCAL else ActiveTransport.OFFLINE
            }
            ConnectionMode.AUTO -> {
                when (currentTransport) {
                    ActiveTransport.API -> {
                        val unavailableSince = if (apiAvailable) 0L else (nowMs - (apiBecameUnavailableTimestamp ?: nowMs))
                        
                        // Basculer sur le local si l'API est indisponible de manière continue au-delà du seuil
                        if (!apiAvailable && unavailableSince > apiUnavailableThresholdMs && localAvailable) {
                            ActiveTransport.LOCAL
                        } else if (!apiAvailable && !localAvailable) {
                            ActiveTransport.OFFLINE
                        } else {
                            ActiveTransport.API
                        }
                    }
                    ActiveTransport.LOCAL -> {
                        val availableSince = if (apiAvailable) (nowMs - (apiBecameAvailableTimestamp ?: nowMs)) else 0L
                        
                        // Basculer vers l'API si Internet est disponible de manière continue pendant au moins le seuil
                        if (apiAvailable && availableSince >= apiContinuousAvailableThresholdMs) {
                            ActiveTransport.API
                        } else if (!localAvailable && localConsecutiveFailures >= localFailuresThreshold) {
                            ActiveTransport.OFFLINE
                        } else {
                            ActiveTransport.LOCAL
                        }
                    }
                    ActiveTransport.OFFLINE -> {
                        if (apiAvailable) {
                            ActiveTransport.API
                        } else if (localAvailable) {
                            ActiveTransport.LOCAL
                        } else {
                            ActiveTransport.OFFLINE
                        }
                    }
                }
            }
        }
    }

    /**
     * Force le basculement instantané sur un transport donné.
     */
    fun forceTransport(transport: ActiveTransport) {
        currentTransport = transport
    }

    /**
     * Réinitialise la machine d'état au statut OFFLINE et remet tous les compteurs à zéro.
     */
    fun reset() {
        currentTransport = ActiveTransport.OFFLINE
        apiBecameUnavailableTimestamp = null
        apiBecameAvailableTimestamp = null
        localConsecutiveFailures = 0
    }
}
