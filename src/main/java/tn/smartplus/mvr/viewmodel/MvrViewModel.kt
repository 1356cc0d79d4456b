package tn.smartplus.mvr.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tn.smartplus.mvr.model.ActionConfirmation
import tn.smartplus.mvr.model.ActionPreview
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.ActivityExport
import tn.smartplus.mvr.model.ActivityInsights
import tn.smartplus.mvr.model.ActivityReport
import tn.smartplus.mvr.model.AssistantAnswer
import tn.smartplus.mvr.model.ClientProfile
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.model.CloudHistoryEvent
import tn.smartplus.mvr.model.CloudModule
import tn.smartplus.mvr.model.CloudOffer
import tn.smartplus.mvr.model.ConnectionMode
import tn.smartplus.mvr.model.EquipmentAutomation
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannel
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.model.ExternalDelivery
import tn.smartplus.mvr.model.ForgotPasswordResponse
import tn.smartplus.mvr.model.ModuleStatus
import tn.smartplus.mvr.model.MvrModule
import tn.smartplus.mvr.model.RegisterResponse
import tn.smartplus.mvr.model.ResetPasswordResponse
import tn.smartplus.mvr.model.ServiceNotices
import tn.smartplus.mvr.model.ServicePreferences
import tn.smartplus.mvr.model.SubscriptionResponse
import tn.smartplus.mvr.model.VerifyEmailResponse
import tn.smartplus.mvr.model.matchingLocalModule
import tn.smartplus.mvr.model.mergeOwnedLocalModules
import tn.smartplus.mvr.network.BackendApiClient
import tn.smartplus.mvr.network.BackendApiException
import tn.smartplus.mvr.network.ConnectionStateMachine
import tn.smartplus.mvr.network.LocalNetworkManager
import tn.smartplus.mvr.network.ModuleCommands
import tn.smartplus.mvr.network.MvrApiClient
import tn.smartplus.mvr.network.MvrMqttClient
import tn.smartplus.mvr.network.SessionState
import tn.smartplus.mvr.network.resetPassword
import tn.smartplus.mvr.network.verifyEmail
import tn.smartplus.mvr.security.ISecureStorage
import tn.smartplus.mvr.security.LocalFleetRepository
import tn.smartplus.mvr.security.SecureStorage

/**
 * The app's single view model. MainActivity creates it with viewModels() and hands the same
 * instance to every screen. It builds the program's collaborators once and exposes their state as
 * StateFlows; every call that a screen starts runs in viewModelScope.
 */
class MvrViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs: SharedPreferences =
        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val secureStorage: ISecureStorage = SecureStorage(application)

    /** Base URL from smartplus_prefs/backend_base_url; a loopback URL runs in the client's test mode. */
    internal val backendClient = BackendApiClient(application, secureStorage)
    private val fleetRepository = LocalFleetRepository(prefs, secureStorage)
    private val localNetworkManager = LocalNetworkManager(application)

    /** The module's local API; the preference lets the start and the tests point it elsewhere. */
    private val localBaseUrl: String =
        prefs.getString(PREF_LOCAL_BASE_URL, null) ?: LocalNetworkManager.LOCAL_BASE_URL
    private val mvrApiClient = MvrApiClient(socketFactoryProvider = { localNetworkManager.getLocalSocketFactory() })
    private val connectionStateMachine = ConnectionStateMachine()

    /** Created once per installation and kept in the preferences; sent with every login. */
    val installationId: String = prefs.getString(PREF_INSTALLATION_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(PREF_INSTALLATION_ID, it).apply() }

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    internal val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    internal val _sessionState = MutableStateFlow(backendClient.sessionStateFlow.value)
    val sessionState: StateFlow<SessionState> = _sessionState.asStateFlow()

    internal val _currentClient = MutableStateFlow(backendClient.currentClient)
    val currentClient: StateFlow<ClientProfile?> = _currentClient.asStateFlow()

    private val _activeModule = MutableStateFlow<MvrModule?>(null)
    val activeModule: StateFlow<MvrModule?> = _activeModule.asStateFlow()

    private val _activeCloudModule = MutableStateFlow<CloudModule?>(null)
    val activeCloudModule: StateFlow<CloudModule?> = _activeCloudModule.asStateFlow()

    private val _cloudModules = MutableStateFlow<List<CloudModule>>(emptyList())
    val cloudModules: StateFlow<List<CloudModule>> = _cloudModules.asStateFlow()

    /** Local profiles, followed by the owned cloud modules that have no local profile. */
    private val _localModules = MutableStateFlow<List<MvrModule>>(emptyList())
    val localModules: StateFlow<List<MvrModule>> = _localModules.asStateFlow()
    private var localProfiles: List<MvrModule> = emptyList()

    private val _connectionMode = MutableStateFlow(ConnectionMode.AUTO)
    val connectionMode: StateFlow<ConnectionMode> = _connectionMode.asStateFlow()

    private val _activeTransport = MutableStateFlow(ActiveTransport.OFFLINE)
    val activeTransport: StateFlow<ActiveTransport> = _activeTransport.asStateFlow()

    internal val _status = MutableStateFlow<ModuleStatus?>(null)
    val status: StateFlow<ModuleStatus?> = _status.asStateFlow()

    internal val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val _clockTime = MutableStateFlow<String?>(null)
    val clockTime: StateFlow<String?> = _clockTime.asStateFlow()

    private val _isBackendHealthy = MutableStateFlow(false)
    val isBackendHealthy: StateFlow<Boolean> = _isBackendHealthy.asStateFlow()

    private val _cloudOffers = MutableStateFlow<List<CloudOffer>>(emptyList())
    val cloudOffers: StateFlow<List<CloudOffer>> = _cloudOffers.asStateFlow()

    private val _cloudSubscription = MutableStateFlow<SubscriptionResponse?>(null)
    val cloudSubscription: StateFlow<SubscriptionResponse?> = _cloudSubscription.asStateFlow()

    private val _cloudHistory = MutableStateFlow<List<CloudHistoryEvent>>(emptyList())
    val cloudHistory: StateFlow<List<CloudHistoryEvent>> = _cloudHistory.asStateFlow()

    private val _lastCommandProof = MutableStateFlow("")
    val lastCommandProof: StateFlow<String> = _lastCommandProof.asStateFlow()

    /** Written by trackCommand as well, hence mutable. */
    internal val lastCommandMessage = MutableStateFlow("")

    internal val _trackedCommand = MutableStateFlow<CloudCommandResponse?>(null)
    val trackedCommand: StateFlow<CloudCommandResponse?> = _trackedCommand.asStateFlow()

    private val _lastDiagnosticError = MutableStateFlow<String?>(null)
    val lastDiagnosticError: StateFlow<String?> = _lastDiagnosticError.asStateFlow()

    /**
     * Changes when the account's cloud services change (new subscription, session ended). Read in
     * composition as a key, so it is snapshot state.
     */
    var cloudServiceEpoch by mutableLongStateOf(0L)
        private set

    /** Changes on every module selection; the tracking context and Diagnostic's key read it. */
    var cloudServiceSelection by mutableLongStateOf(0L)
        private set

    /** The last cloud command sent, kept so that retryPendingCloudCommand sends it again. */
    private var pendingIntention: CommandIntention? = null
    private var trackingJob: Job? = null
    private var pollingJob: Job? = null
    private val pollMutex = Mutex()
    private var busyCount = 0

    init {
        loadLocalProfiles()
        viewModelScope.launch {
            backendClient.sessionStateFlow.collect(SessionStateCollector(this@MvrViewModel))
        }
        // A session restored from secure storage is synchronised at once.
        if (backendClient.isAuthenticated()) syncCloud()
    }

    fun clearMessage() {
        _message.value = null
    }

    // ── Session ─────────────────────────────────────────────────────────────

    fun login(email: String, password: String) {
        if (!BackendApiClient.isValidLoginPassword(password)) {
            _message.value = "Mot de passe requis (128 caractères au plus)."
            return
        }
        launchBusy {
            backendClient.login(email, password, installationId)
                .onSuccess { auth ->
                    _currentClient.value = auth.client
                    syncNow()?.let { _message.value = it }
                    pollOnce()
                }
                .onFailure { _message.value = errorText(it) }
        }
    }

    /** The LOGGED_OUT state that follows resets the account's state (SessionStateCollector). */
    fun logout() {
        launchBusy { backendClient.logout() }
    }

    suspend fun register(nom: String, email: String, password: String): Result<RegisterResponse> =
        backendClient.register(nom = nom, email = email, password = password)

    suspend fun verifyEmail(token: String): Result<VerifyEmailResponse> = backendClient.verifyEmail(token)

    suspend fun forgotPassword(email: String): Result<ForgotPasswordResponse> = backendClient.forgotPassword(email)

    suspend fun resetPassword(token: String, password: String): Result<ResetPasswordResponse> =
        backendClient.resetPassword(token, password)

    /** "Synchroniser": health, then profile and cloud modules (snapshot), offers and subscription. */
    fun syncCloud() {
        launchBusy { syncNow()?.let { _message.value = it } }
    }

    /** Diagnostic's and Control's "Actualiser": the sync, then a status read on every transport. */
    fun refresh() {
        launchBusy {
            syncNow()
            pollOnce()
        }
    }

    /** Returns the text of the first failure, or null. */
    private suspend fun syncNow(): String? {
        var firstError: String? = null
        fun fail(error: Throwable) {
            val text = errorText(error)
            _lastDiagnosticError.value = text
            if (firstError == null) firstError = text
        }
        _isBackendHealthy.value = backendClient.checkHealth()
        if (!backendClient.isAuthenticated()) return null
        backendClient.fetchFullSnapshot(SNAPSHOT_RETRIES)
            .onSuccess { snapshot ->
                (snapshot.profile ?: backendClient.getProfile().getOrNull())?.let { _currentClient.value = it }
                _cloudModules.value = snapshot.modules
                // The selected module is replaced by its fresh copy, or dropped when the account no
                // longer sees it.
                _activeCloudModule.value?.let { active ->
                    val fresh = snapshot.modules.firstOrNull { it.id == active.id }
                    _activeCloudModule.value = fresh
                    if (fresh == null) onSelectionChanged()
                }
                mergeLocalModules()
            }
            .onFailure { fail(it) }
        backendClient.getOffers().onSuccess { _cloudOffers.value = it }.onFailure { fail(it) }
        backendClient.getSubscription()
            .onSuccess { subscription ->
                if (subscription != _cloudSubscription.value) {
                    _cloudSubscription.value = subscription
                    cloudServiceEpoch++
                }
            }
            .onFailure { fail(it) }
        return firstError
    }

    /**
     * Ends the account's cloud context when the session ends: cloud modules, the selected cloud
     * module, subscription, history and the pending command belong to the previous session.
     */
    internal fun resetSharingContextAndStates() {
        trackingJob?.cancel()
        pendingIntention = null
        _cloudModules.value = emptyList()
        _cloudSubscription.value = null
        _cloudHistory.value = emptyList()
        if (_activeCloudModule.value != null) {
            _activeCloudModule.value = null
            onSelectionChanged()
        }
        mergeLocalModules()
        cloudServiceEpoch++
    }

    fun setConnectionMode(mode: ConnectionMode) {
        _connectionMode.value = mode
        connectionStateMachine.connectionMode = mode
        viewModelScope.launch { pollOnce() }
    }

    // ── Modules ─────────────────────────────────────────────────────────────

    private fun loadLocalProfiles() {
        fleetRepository.loadModules()
            .onSuccess { localProfiles = it }
            .onFailure { _message.value = it.message }
        mergeLocalModules()
    }

    private fun mergeLocalModules() {
        _localModules.value = mergeOwnedLocalModules(localProfiles, _cloudModules.value)
    }

    fun selectCloudModule(module: CloudModule) {
        _activeCloudModule.value = module
        // The single local profile of the same board, if any, carries its API token for the
        // access-point path.
        matchingLocalModule(localProfiles, module.id)?.let { _activeModule.value = it }
        onSelectionChanged()
    }

    fun selectLocalModule(module: MvrModule) {
        _activeModule.value = module
        // An entry of an owned cloud module ("cloud-local:<id>") or a profile of the same board
        // selects that cloud module as well.
        _cloudModules.value.firstOrNull { it.id == module.getCleanId() }?.let { _activeCloudModule.value = it }
        onSelectionChanged()
    }

    /** A new target: its state is read again, and tracking and the service panels start over. */
    private fun onSelectionChanged() {
        cloudServiceSelection++
        _status.value = null
        _isOnline.value = false
        _clockTime.value = null
        _cloudHistory.value = emptyList()
        viewModelScope.launch { pollOnce() }
    }

    fun loadCloudHistory(moduleId: String) {
        launchBusy {
            backendClient.getHistory(moduleId)
                .onSuccess { if (_activeCloudModule.value?.id == moduleId) _cloudHistory.value = it.evenements }
                .onFailure { _lastDiagnosticError.value = errorText(it) }
        }
    }

    // ── Polling and transport ───────────────────────────────────────────────

    fun startPolling() {
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            while (isActive) {
                pollOnce()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /** Reads each usable path once and lets ConnectionStateMachine pick the transport. */
    private suspend fun pollOnce() = pollMutex.withLock {
        val mode = _connectionMode.value
        val local = _activeModule.value
        val localResult = if (local != null && mode != ConnectionMode.INTERNET) {
            mvrApiClient.getStatus(localBaseUrl, local.apiToken)
        } else null
        val apiAvailable = when {
            mode == ConnectionMode.LOCAL -> false
            backendClient.isAuthenticated() && _activeCloudModule.value != null -> refreshActiveCloudModuleStatus()
            else -> backendClient.checkHealth().also { _isBackendHealthy.value = it }
        }
        connectionStateMachine.update(apiAvailable, localResult?.isSuccess == true, System.currentTimeMillis())
            ?.let { _activeTransport.value = it }
        when (_activeTransport.value) {
            ActiveTransport.LOCAL -> {
                localResult?.getOrNull()?.let { _status.value = it }
                _isOnline.value = localResult?.isSuccess == true
            }
            ActiveTransport.OFFLINE -> _isOnline.value = false
            ActiveTransport.API -> {}
        }
    }

    /**
     * Reads the selected cloud module's status: its availability, and its outputs unless the
     * local path is in use. Returns whether the backend answered.
     */
    internal suspend fun refreshActiveCloudModuleStatus(): Boolean {
        val module = _activeCloudModule.value ?: return false
        val selection = cloudServiceSelection
        val result = backendClient.getModuleStatus(module.id)
        // A selection made while the request ran wins.
        if (selection != cloudServiceSelection) return false
        result
            .onSuccess { response ->
                _activeCloudModule.value = _activeCloudModule.value?.copy(disponibilite = response.disponibilite)
                if (_activeTransport.value != ActiveTransport.LOCAL) {
                    response.etat?.let { _status.value = it }
                    _isOnline.value = response.disponibilite.equals("online", ignoreCase = true)
                }
            }
            .onFailure { _lastDiagnosticError.value = errorText(it) }
        return result.isSuccess
    }

    // ── Output commands ─────────────────────────────────────────────────────

    fun activateOutput(output: Int) = route(
        cloud = { sendCloudCommand(ModuleCommands.CLOUD_OUTPUT_ON, ModuleCommands.cloudOutputArguments(output)) },
        local = { sendLocalCommand(ModuleCommands.outputOn(output)) }
    )

    fun stopOutput(output: Int) = route(
        cloud = { sendCloudCommand(ModuleCommands.CLOUD_OUTPUT_OFF, ModuleCommands.cloudOutputArguments(output)) },
        local = { sendLocalCommand(ModuleCommands.outputOff(output)) }
    )

    fun stopAllOutputs() = route(
        cloud = { sendCloudCommand(ModuleCommands.CLOUD_ALL_OFF, emptyMap()) },
        local = { sendLocalCommand(ModuleCommands.ALL_OFF) }
    )

    /** Local path only: the output runs for [seconds]. */
    fun activateOutputFor(output: Int, seconds: Long) =
        startLocalTimer(seconds) { ModuleCommands.outputOnFor(output, seconds) }

    /** Local path only: the output starts after [seconds]. */
    fun activateOutputIn(output: Int, seconds: Long) =
        startLocalTimer(seconds) { ModuleCommands.outputOnIn(output, seconds) }

    private fun startLocalTimer(seconds: Long, command: () -> String) {
        if (_activeTransport.value != ActiveTransport.LOCAL) {
            _message.value = "Temporisation disponible uniquement en mode Point d'accès local."
            return
        }
        if (seconds !in 1L..MAX_TIMER_SECONDS) {
            _message.value = "Durée invalide : de 1 à 604800 secondes."
            return
        }
        sendLocalCommand(command())
    }

    private fun route(cloud: () -> Unit, local: () -> Unit) {
        when (_activeTransport.value) {
            ActiveTransport.API -> cloud()
            ActiveTransport.LOCAL -> local()
            ActiveTransport.OFFLINE -> _message.value = "Module hors ligne : aucune commande envoyée."
        }
    }

    private fun sendLocalCommand(command: String) {
        val module = _activeModule.value ?: run {
            _message.value = "Aucun profil local sélectionné."
            return
        }
        launchBusy {
            mvrApiClient.sendCommandWithAck(localBaseUrl, module.apiToken, command, initialAccepted = _status.value?.accepted ?: 0L)
                .onSuccess { status ->
                    _status.value = status
                    _isOnline.value = true
                }
                .onFailure { _message.value = it.message ?: "Échec de la commande locale." }
        }
    }

    fun readClock() {
        val module = _activeModule.value ?: return
        launchBusy {
            mvrApiClient.sendCommand(localBaseUrl, module.apiToken, ModuleCommands.CLOCK_READ)
                .onSuccess { reply ->
                    val time = ModuleCommands.clockFromReply(reply)
                    if (time != null) {
                        _clockTime.value = time
                    } else {
                        _message.value = if (reply.trim().startsWith("ERR")) MvrMqttClient.translateFirmwareError(reply) else reply
                    }
                }
                .onFailure { _message.value = it.message }
        }
    }

    // ── Cloud command and its tracking ──────────────────────────────────────

    private fun sendCloudCommand(action: String, arguments: Map<String, Any>) {
        val module = _activeCloudModule.value
        val accountId = _currentClient.value?.id
        if (module == null || accountId == null || !backendClient.isAuthenticated()) {
            _message.value = "Connectez-vous et choisissez un module Cloud."
            return
        }
        val intention = CommandIntention(
            epoch = backendClient.currentEpoch,
            accountId = accountId,
            moduleId = module.id,
            action = action,
            arguments = arguments,
            commandId = UUID.randomUUID().toString(),
            expiresAt = System.currentTimeMillis() + CLOUD_COMMAND_TTL_SECONDS * 1000L
        )
        pendingIntention = intention
        sendIntention(intention, retry = false)
    }

    /** Sends the pending command again with the same id, while its context and TTL still hold. */
    fun retryPendingCloudCommand() {
        val intention = pendingIntention ?: return
        if (intention.epoch != backendClient.currentEpoch ||
            intention.accountId != _currentClient.value?.id ||
            intention.moduleId != _activeCloudModule.value?.id ||
            System.currentTimeMillis() > intention.expiresAt
        ) {
            pendingIntention = null
            _message.value = "Commande expirée ou cible modifiée : envoyez une nouvelle commande."
            return
        }
        sendIntention(intention, retry = true)
    }

    private fun sendIntention(intention: CommandIntention, retry: Boolean) {
        val selection = cloudServiceSelection
        trackingJob?.cancel()
        _trackedCommand.value = null
        _lastCommandProof.value = "En cours d'envoi"
        lastCommandMessage.value = ""
        launchBusy {
            // Named arguments: the request's parameters do not follow this order.
            backendClient.sendCommand(
                moduleId = intention.moduleId,
                action = intention.action,
                arguments = intention.arguments ?: emptyMap(),
                ttlSeconds = CLOUD_COMMAND_TTL_SECONDS,
                commandId = intention.commandId
            )
                .onSuccess { response ->
                    updateTrackedCommandState(response)
                    viewModelScope.launch { if (retry) refreshAfterRetryDelay() else refreshAfterSendDelay() }
                    val ctx = CommandTrackingContext(
                        commandId = intention.commandId,
                        moduleId = intention.moduleId,
                        accountId = intention.accountId,
                        backendEpoch = intention.epoch,
                        selectionEpoch = selection
                    )
                    trackingJob = viewModelScope.launch { trackCommand(ctx, response) }
                }
                .onFailure { error ->
                    // A refusal from the backend is final. Without an answer the command may have
                    // arrived or not: it stays pending and Diagnostic offers to send it again.
                    if (error is BackendApiException) {
                        pendingIntention = null
                        _lastCommandProof.value = "aucune"
                    } else {
                        _lastCommandProof.value = "incertaine"
                    }
                    val text = errorText(error)
                    lastCommandMessage.value = text
                    _message.value = text
                }
        }
    }

    internal fun isTrackingContextValid(ctx: CommandTrackingContext): Boolean =
        backendClient.currentEpoch == ctx.backendEpoch &&
            _currentClient.value?.id == ctx.accountId &&
            _activeCloudModule.value?.id == ctx.moduleId &&
            cloudServiceSelection == ctx.selectionEpoch

    internal fun updateTrackedCommandState(response: CloudCommandResponse) {
        _trackedCommand.value = response
        _lastCommandProof.value = response.niveauPreuve
        lastCommandMessage.value = response.message
    }

    // ── Cloud services (panels of Diagnostic) ───────────────────────────────

    suspend fun activityReport(moduleId: String): Result<ActivityReport> = backendClient.getActivityReport(moduleId)

    suspend fun activityExport(moduleId: String): Result<ActivityExport> = backendClient.getActivityExport(moduleId)

    suspend fun assistantAnswer(moduleId: String, question: String): Result<AssistantAnswer> =
        backendClient.askAssistant(moduleId, question)

    suspend fun servicePreferences(moduleId: String): Result<ServicePreferences> =
        backendClient.getServicePreferences(moduleId)

    suspend fun serviceNotices(moduleId: String, before: String? = null): Result<ServiceNotices> =
        backendClient.getServiceNotices(moduleId, before)

    suspend fun saveServicePreferences(moduleId: String, value: ServicePreferences): Result<ServicePreferences> =
        backendClient.saveServicePreferences(moduleId, value)

    suspend fun activityInsights(moduleId: String): Result<ActivityInsights> = backendClient.getActivityInsights(moduleId)

    suspend fun externalChannels(moduleId: String): Result<ExternalChannels> = backendClient.getExternalChannels(moduleId)

    suspend fun equipmentAutomations(moduleId: String): Result<EquipmentAutomations> =
        backendClient.getAutomations(moduleId)

    suspend fun previewAction(moduleId: String, demande: String): Result<ActionPreview> =
        backendClient.previewAction(moduleId, demande)

    suspend fun confirmAction(moduleId: String, propositionId: String): Result<ActionConfirmation> =
        backendClient.confirmAction(moduleId, propositionId)

    /** A null configuration changes the active state and keeps the stored coordinates. */
    suspend fun saveExternalChannel(
        moduleId: String,
        channel: ExternalChannel,
        enabled: Boolean,
        configuration: Map<String, String>?
    ): Result<ExternalChannel> = backendClient.saveExternalChannel(moduleId, channel, enabled, configuration)

    suspend fun testExternalChannel(moduleId: String, canal: String): Result<ExternalDelivery> =
        backendClient.testExternalChannel(moduleId, canal)

    suspend fun cancelAutomation(moduleId: String, automation: EquipmentAutomation): Result<EquipmentAutomation> =
        backendClient.cancelAutomation(moduleId, automation)

    /** The lookup takes no module, so an answer for another module is refused here. */
    suspend fun advancedCommandStatus(moduleId: String, commandeId: String): Result<CloudCommandResponse> =
        backendClient.getCommandStatus(commandeId).mapCatching { response ->
            require(response.moduleId == moduleId) { "Réponse pour un autre module" }
            response
        }

    // ── Plumbing ────────────────────────────────────────────────────────────

    /** isBusy stays true while at least one of these calls runs. */
    private fun launchBusy(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch {
        busyCount++
        _isBusy.value = true
        try {
            block()
        } finally {
            busyCount--
            _isBusy.value = busyCount > 0
        }
    }

    private fun errorText(error: Throwable): String =
        (error as? BackendApiException)?.errorMessage ?: error.message ?: error.toString()

    override fun onCleared() {
        stopPolling()
        backendClient.cancelAllCalls()
        mvrApiClient.cancelAllCalls()
        localNetworkManager.release()
        super.onCleared()
    }

    companion object {
        const val PREFS_NAME = "smartplus_prefs"
        const val PREF_LOCAL_BASE_URL = "local_base_url"
        const val PREF_INSTALLATION_ID = "installation_id"

        /** Statuses after which a cloud command no longer changes. */
        internal val TERMINAL_COMMAND_STATUSES = setOf(
            "executee", "confirmee_physiquement", "erreur", "expiree", "refusee", "incertaine"
        )

        private const val CLOUD_COMMAND_TTL_SECONDS = 10
        private const val POLL_INTERVAL_MS = 2000L
        private const val SNAPSHOT_RETRIES = 2
        private const val MAX_TIMER_SECONDS = 604_800L
    }
}
