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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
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
import tn.smartplus.mvr.model.CloudParameters
import tn.smartplus.mvr.model.CloudParametersPatchRequest
import tn.smartplus.mvr.model.ConnectionMode
import tn.smartplus.mvr.model.CreateInvitationRequest
import tn.smartplus.mvr.model.CreateInvitationResponse
import tn.smartplus.mvr.model.CreateTemporaryAccessRequest
import tn.smartplus.mvr.model.CreateTemporaryAccessResponse
import tn.smartplus.mvr.model.EquipmentAutomation
import tn.smartplus.mvr.model.EquipmentAutomations
import tn.smartplus.mvr.model.ExternalChannel
import tn.smartplus.mvr.model.ExternalChannels
import tn.smartplus.mvr.model.ExternalDelivery
import tn.smartplus.mvr.model.ForgotPasswordResponse
import tn.smartplus.mvr.model.InvitationResponse
import tn.smartplus.mvr.model.MaintenanceDialogPolicy
import tn.smartplus.mvr.model.ModuleAccess
import tn.smartplus.mvr.model.ModuleStatus
import tn.smartplus.mvr.model.MqttDraft
import tn.smartplus.mvr.model.MvrModule
import tn.smartplus.mvr.model.PaginatedListState
import tn.smartplus.mvr.model.PatchModuleAccessRequest
import tn.smartplus.mvr.model.PendingLocalV88Target
import tn.smartplus.mvr.model.PlageHoraire
import tn.smartplus.mvr.model.RegisterResponse
import tn.smartplus.mvr.model.ResetPasswordResponse
import tn.smartplus.mvr.model.ServiceNotices
import tn.smartplus.mvr.model.ServicePreferences
import tn.smartplus.mvr.model.SubscriptionResponse
import tn.smartplus.mvr.model.TemporaryAccess
import tn.smartplus.mvr.model.V88MaintenanceStatus
import tn.smartplus.mvr.model.V88RecoveryEnvelope
import tn.smartplus.mvr.model.V88RecoveryPhase
import tn.smartplus.mvr.model.VerifyEmailResponse
import tn.smartplus.mvr.model.matchingLocalModule
import tn.smartplus.mvr.model.mergeOwnedLocalModules
import tn.smartplus.mvr.model.toMaintenanceStatus
import tn.smartplus.mvr.network.BackendApiClient
import tn.smartplus.mvr.network.BackendApiException
import tn.smartplus.mvr.network.ConnectionStateMachine
import tn.smartplus.mvr.network.LocalNetworkManager
import tn.smartplus.mvr.network.ModuleCommands
import tn.smartplus.mvr.network.DownloadedMqttCa
import tn.smartplus.mvr.network.MqttCaDownloader
import tn.smartplus.mvr.network.MvrApiClient
import tn.smartplus.mvr.network.MvrMqttClient
import tn.smartplus.mvr.network.SessionState
import tn.smartplus.mvr.network.acceptInvitation
import tn.smartplus.mvr.network.createInvitation
import tn.smartplus.mvr.network.createTemporaryAccess
import tn.smartplus.mvr.network.deleteAccess
import tn.smartplus.mvr.network.deleteInvitation
import tn.smartplus.mvr.network.deleteTemporaryAccess
import tn.smartplus.mvr.network.getAccesses
import tn.smartplus.mvr.network.getInvitations
import tn.smartplus.mvr.network.getTemporaryAccesses
import tn.smartplus.mvr.network.patchAccess
import tn.smartplus.mvr.network.resetPassword
import tn.smartplus.mvr.network.verifyEmail
import tn.smartplus.mvr.security.ISecureStorage
import tn.smartplus.mvr.security.LocalFleetRepository
import tn.smartplus.mvr.security.SecureStorage
import tn.smartplus.mvr.util.CaCertHelper
import tn.smartplus.mvr.util.NormalizedCertificate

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
        _message.value = null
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
        // A session that ended meanwhile keeps the collector's reconnect message.
        launchBusy { syncNow()?.takeIf { backendClient.isAuthenticated() }?.let { _message.value = it } }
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
        resetSharingLists()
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
        // selects that cloud module as well; a profile of another board ends the cloud selection.
        _activeCloudModule.value = _cloudModules.value.firstOrNull { it.id == module.getCleanId() }
        onSelectionChanged()
    }

    /** A new target: its state is read again, and tracking and the service panels start over. */
    private fun onSelectionChanged() {
        cloudServiceSelection++
        _status.value = null
        _isOnline.value = false
        _clockTime.value = null
        _cloudHistory.value = emptyList()
        _trackedCommand.value = null
        _lastCommandProof.value = ""
        lastCommandMessage.value = ""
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
        _localStatusError.value = localResult?.exceptionOrNull()?.message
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
            ActiveTransport.OFFLINE -> {
                _isOnline.value = false
                _status.value = null
            }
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

    // ── Sharing (SharingScreen) ─────────────────────────────────────────────

    private val _invitations = MutableStateFlow(PaginatedListState<InvitationResponse>())
    val invitations: StateFlow<PaginatedListState<InvitationResponse>> = _invitations.asStateFlow()

    private val _members = MutableStateFlow(PaginatedListState<ModuleAccess>())
    val members: StateFlow<PaginatedListState<ModuleAccess>> = _members.asStateFlow()

    private val _temporaryAccesses = MutableStateFlow(PaginatedListState<TemporaryAccess>())
    val temporaryAccesses: StateFlow<PaginatedListState<TemporaryAccess>> = _temporaryAccesses.asStateFlow()

    /** The module the lists belong to; the revoke calls, which take only an id, act on it. */
    private var sharingModuleId: String? = null

    /** Bumped on every reset, exit and change of module: answers of an older context are dropped. */
    private var sharingGeneration = 0L

    /** The page each list waits for; a newer request of the same list replaces it. */
    private val sharingPagesInFlight = mutableMapOf<MutableStateFlow<*>, InFlightMarker>()

    /** Parent of the page loads, so that leaving the tab or the session cancels them. */
    private val sharingLoads = SupervisorJob(viewModelScope.coroutineContext[Job])

    /** The members' default page size, which the list calls clamp to 1..100. */
    private val sharingPageSize = 50

    /** Makes [moduleId] the sharing context and loads the first page of the three lists. */
    fun loadSharing(moduleId: String) {
        if (moduleId != sharingModuleId) {
            endSharingLoads()
            sharingModuleId = moduleId
        }
        loadInvitations(null)
        loadMembers(null)
        loadTemporaryAccesses(null)
    }

    fun loadMoreInvitations() {
        _invitations.value.nextCursor?.let { loadInvitations(it) }
    }

    fun loadMoreMembers() {
        _members.value.nextCursor?.let { loadMembers(it) }
    }

    fun loadMoreTemporaryAccesses() {
        _temporaryAccesses.value.nextCursor?.let { loadTemporaryAccesses(it) }
    }

    private fun loadInvitations(cursor: String?) = loadSharingPage(
        _invitations, cursor, { id, after -> backendClient.getInvitations(id, sharingPageSize, after) }
    ) { it.invitations to it.nextAfterId }

    private fun loadMembers(cursor: String?) = loadSharingPage(
        _members, cursor, { id, after -> backendClient.getAccesses(id, sharingPageSize, after) }
    ) { it.acces to it.nextAfterClientId }

    private fun loadTemporaryAccesses(cursor: String?) = loadSharingPage(
        _temporaryAccesses, cursor, { id, after -> backendClient.getTemporaryAccesses(id, sharingPageSize, after) }
    ) { it.accesTemporaires to it.nextAfterId }

    /** A null cursor reloads the list from its first page; a cursor appends the page it names. */
    private fun <T, R> loadSharingPage(
        list: MutableStateFlow<PaginatedListState<T>>,
        cursor: String?,
        fetch: suspend (moduleId: String, cursor: String?) -> Result<R>,
        page: (R) -> Pair<List<T>, String?>
    ) {
        val moduleId = sharingModuleId ?: return
        val marker = InFlightMarker(sharingGeneration, cursor.orEmpty())
        // The same page of the same context is asked for once at a time.
        if (sharingPagesInFlight[list] == marker) return
        sharingPagesInFlight[list] = marker
        list.value = if (cursor == null) {
            PaginatedListState(isInitialLoading = true)
        } else {
            list.value.copy(isNextPageLoading = true, errorMessage = null)
        }
        viewModelScope.launch(sharingLoads) {
            val result = fetch(moduleId, cursor)
            // A reset, an exit or a newer request of this list makes the answer stale.
            if (sharingPagesInFlight[list] != marker) return@launch
            sharingPagesInFlight.remove(list)
            result
                .onSuccess { response ->
                    val (items, next) = page(response)
                    list.value = PaginatedListState(
                        items = if (cursor == null) items else list.value.items + items,
                        nextCursor = next
                    )
                }
                .onFailure { error ->
                    list.value = list.value.copy(
                        isInitialLoading = false,
                        isNextPageLoading = false,
                        errorMessage = errorText(error)
                    )
                }
        }
    }

    fun revokeInvitation(invitationId: String) {
        val moduleId = sharingModuleId ?: return
        runSharingRevoke({ backendClient.deleteInvitation(moduleId, invitationId) }) {
            _invitations.value = _invitations.value.let { s -> s.copy(items = s.items.filterNot { it.id == invitationId }) }
        }
    }

    fun revokeAccess(clientId: String) {
        val moduleId = sharingModuleId ?: return
        runSharingRevoke({ backendClient.deleteAccess(moduleId, clientId) }) {
            _members.value = _members.value.let { s -> s.copy(items = s.items.filterNot { it.clientId == clientId }) }
        }
    }

    /** The path names no module; the list it updates is still the context's. */
    fun revokeTemporaryAccess(temporaryAccessId: String) {
        if (sharingModuleId == null) return
        runSharingRevoke({ backendClient.deleteTemporaryAccess(temporaryAccessId) }) {
            _temporaryAccesses.value = _temporaryAccesses.value.let { s -> s.copy(items = s.items.filterNot { it.id == temporaryAccessId }) }
        }
    }

    /** The revoked entry leaves its list only while the context the revoke started in lasts. */
    private fun runSharingRevoke(call: suspend () -> Result<Unit>, onRevoked: () -> Unit) {
        val generation = sharingGeneration
        launchBusy {
            call()
                .onSuccess { if (generation == sharingGeneration) onRevoked() }
                .onFailure { _message.value = errorText(it) }
        }
    }

    /** Invites to the context's module; the invitations are read again after. */
    suspend fun createInvitation(request: CreateInvitationRequest): Result<CreateInvitationResponse> {
        val moduleId = sharingModuleId ?: return noSharingModule()
        if (!PlageHoraire.validatePlages(request.plagesAutorisees)) return invalidPlages()
        val generation = sharingGeneration
        return backendClient.createInvitation(moduleId, request)
            .onSuccess { if (generation == sharingGeneration) loadInvitations(null) }
    }

    /** The access the backend returns replaces the member's entry. */
    suspend fun updateAccess(clientId: String, patch: PatchModuleAccessRequest): Result<ModuleAccess> {
        val moduleId = sharingModuleId ?: return noSharingModule()
        if (!PlageHoraire.validatePlages(patch.plagesAutorisees)) return invalidPlages()
        val generation = sharingGeneration
        return backendClient.patchAccess(moduleId, clientId, patch)
            .onSuccess { access ->
                if (generation == sharingGeneration) {
                    _members.value = _members.value.let { s ->
                        s.copy(items = s.items.map { if (it.clientId == access.clientId) access else it })
                    }
                }
            }
    }

    /** A deferred start is checked before any request; the temporary accesses are read again after. */
    suspend fun createTemporaryAccess(request: CreateTemporaryAccessRequest): Result<CreateTemporaryAccessResponse> {
        val moduleId = sharingModuleId ?: return noSharingModule()
        request.debutLe?.let { debut ->
            val (valid, error) = BackendApiClient.validateDebutDiffere(debut)
            if (!valid) return Result.failure(IllegalArgumentException(error))
        }
        val generation = sharingGeneration
        return backendClient.createTemporaryAccess(moduleId, request)
            .onSuccess { if (generation == sharingGeneration) loadTemporaryAccesses(null) }
    }

    /** As the invitee: the module of the returned access appears with the sync that follows. */
    suspend fun acceptInvitation(token: String): Result<ModuleAccess> =
        backendClient.acceptInvitation(token)
            .onSuccess { syncNow()?.let { _message.value = it } }

    private fun <T> noSharingModule(): Result<T> =
        Result.failure(IllegalStateException("Aucun module Cloud sélectionné."))

    private fun <T> invalidPlages(): Result<T> = Result.failure(
        IllegalArgumentException("Plage horaire invalide : jours de 1 à 7, heures HH:MM, début différent de la fin (32 plages au plus).")
    )

    /** SharingScreenExitDisposable: the tab was left, its page loads end and late answers are dropped. */
    fun onSharingScreenExited() {
        endSharingLoads()
        _invitations.value = _invitations.value.copy(isInitialLoading = false, isNextPageLoading = false)
        _members.value = _members.value.copy(isInitialLoading = false, isNextPageLoading = false)
        _temporaryAccesses.value = _temporaryAccesses.value.copy(isInitialLoading = false, isNextPageLoading = false)
    }

    private fun endSharingLoads() {
        sharingGeneration++
        sharingPagesInFlight.clear()
        sharingLoads.cancelChildren()
    }

    /**
     * Part of resetSharingContextAndStates. That also runs from the session collector while the
     * view model is built (the first LOGGED_OUT), before this block's properties exist; with no
     * context there is nothing to reset.
     */
    private fun resetSharingLists() {
        if (sharingModuleId == null) return
        endSharingLoads()
        sharingModuleId = null
        _invitations.value = PaginatedListState()
        _members.value = PaginatedListState()
        _temporaryAccesses.value = PaginatedListState()
    }

    // ── Control (ControlScreen) ─────────────────────────────────────────────

    /**
     * Why the last read of the local profile's status failed (MvrApiClient's text, e.g. the 401
     * one), or null when it succeeded or was not tried. Set by pollOnce.
     */
    private val _localStatusError = MutableStateFlow<String?>(null)
    val localStatusError: StateFlow<String?> = _localStatusError.asStateFlow()

    // ── Settings (SettingsScreen) ───────────────────────────────────────────

    private val _cloudParameters = MutableStateFlow<CloudParameters?>(null)
    val cloudParameters: StateFlow<CloudParameters?> = _cloudParameters.asStateFlow()

    private val _v88ConfigState = MutableStateFlow(V88ConfigState.IDLE)
    val v88ConfigState: StateFlow<V88ConfigState> = _v88ConfigState.asStateFlow()

    /** The step the progress dialog shows. */
    private val _v88StepLabel = MutableStateFlow<String?>(null)
    val v88StepLabel: StateFlow<String?> = _v88StepLabel.asStateFlow()

    /** The error dialog's text; firmware replies are translated. */
    private val _v88Error = MutableStateFlow<String?>(null)
    val v88Error: StateFlow<String?> = _v88Error.asStateFlow()

    /** The active profile's MQTT draft, read again when another profile becomes active. */
    private val _mqttDraft = MutableStateFlow<MqttDraft?>(null)
    val mqttDraft: StateFlow<MqttDraft?> = _mqttDraft.asStateFlow()

    /** The envelope of the flow in progress, or of the one that needs a rescue. */
    private var recoveryEnvelope: V88RecoveryEnvelope? = null

    /**
     * Bumped on every module or transport change. A maintenance dialog captures it in its
     * PendingLocalV88Target; a target from an older epoch is refused on confirm.
     */
    var selectionEpoch = 0L
        private set

    /** How long the module may stay silent after an apply, and how often it is asked meanwhile. */
    private val detectionTimeoutMs = 20_000L
    private val detectionIntervalMs = 300L

    init {
        viewModelScope.launch {
            _activeModule.map { it?.uid }.distinctUntilChanged().collect { uid ->
                selectionEpoch++
                loadSettingsForModule(uid)
            }
        }
        viewModelScope.launch { _activeTransport.collect { selectionEpoch++ } }
    }

    /** Reads the profile's MQTT draft, and offers the rescue when a flow was left unfinished. */
    private fun loadSettingsForModule(uid: String?) {
        _mqttDraft.value = null
        if (uid == null) return
        launchBusy {
            val draft = withContext(Dispatchers.IO) { fleetRepository.loadMqttDraft(uid) }
            val envelope = withContext(Dispatchers.IO) { fleetRepository.loadRecoveryEnvelope(uid) }
            if (_activeModule.value?.uid != uid) return@launchBusy
            draft.onSuccess { _mqttDraft.value = it }.onFailure { _message.value = it.message }
            val pending = envelope.getOrNull()
            if (pending != null && _v88ConfigState.value == V88ConfigState.IDLE) {
                recoveryEnvelope = pending
                _v88ConfigState.value = V88ConfigState.RESCUE_REQUIRED
            }
        }
    }

    private fun noLocalProfile() {
        _message.value = "Aucun profil local sélectionné."
    }

    /** Saves [module] in the phone's fleet; the list and, for the active profile, the selection follow. */
    private suspend fun storeProfile(module: MvrModule): Boolean {
        val result = withContext(Dispatchers.IO) { fleetRepository.saveModule(module) }
        result
            .onSuccess { list ->
                localProfiles = list
                mergeLocalModules()
                if (_activeModule.value?.uid == module.uid) _activeModule.value = module
            }
            .onFailure { _message.value = it.message ?: "Échec de l'enregistrement du profil." }
        return result.isSuccess
    }

    fun addModule() {
        val module = MvrModule()
        launchBusy {
            if (storeProfile(module)) {
                selectLocalModule(module)
                _message.value = "Profil ajouté : renseignez son nom et son ID."
            }
        }
    }

    fun saveModuleLabels(name: String, id: String, output1Name: String, output2Name: String) {
        val active = _activeModule.value ?: return noLocalProfile()
        launchBusy {
            if (storeProfile(active.copy(name = name, id = id, output1Name = output1Name, output2Name = output2Name))) {
                _message.value = "Libellés enregistrés sur ce téléphone."
            }
        }
    }

    /** Also wipes the profile's secrets and draft; the next profile, or none, becomes active. */
    fun deleteModule(uid: String) {
        launchBusy {
            withContext(Dispatchers.IO) { fleetRepository.deleteModule(uid) }
                .onSuccess { list ->
                    localProfiles = list
                    mergeLocalModules()
                    if (_activeModule.value?.uid == uid) {
                        val next = list.firstOrNull()
                        if (next != null) {
                            selectLocalModule(next)
                        } else {
                            _activeModule.value = null
                            onSelectionChanged()
                        }
                    }
                    _message.value = "Profil supprimé de ce téléphone."
                }
                .onFailure { _message.value = it.message ?: "Échec de la suppression du profil." }
        }
    }

    /** Reads the profiles from the phone again; the active one is replaced by its stored copy. */
    fun reloadModules() {
        loadLocalProfiles()
        val active = _activeModule.value ?: return
        _localModules.value.firstOrNull { it.uid == active.uid }?.let { _activeModule.value = it }
    }

    fun loadCloudParameters(moduleId: String) {
        // Cleared first, so that an unchanged copy still resets the fields.
        _cloudParameters.value = null
        launchBusy {
            backendClient.getParameters(moduleId)
                .onSuccess { if (_activeCloudModule.value?.id == moduleId) _cloudParameters.value = it }
                .onFailure { _message.value = errorText(it) }
        }
    }

    /** Sends the changed fields with the version they were read at; the reply replaces them. */
    fun saveCloudParameters(moduleId: String, nomSortie1: String, nomSortie2: String, typeEquipement: String, fuseauHoraire: String) {
        val current = _cloudParameters.value
        if (current == null || current.moduleId != moduleId) {
            _message.value = "Rechargez les paramètres du module."
            return
        }
        val patch = CloudParametersPatchRequest(
            expectedVersion = current.version,
            nomSortie1 = nomSortie1.takeIf { it != current.nomSortie1 },
            nomSortie2 = nomSortie2.takeIf { it != current.nomSortie2 },
            typeEquipement = typeEquipement.takeIf { it != current.typeEquipement },
            fuseauHoraire = fuseauHoraire.takeIf { it != current.fuseauHoraire }
        )
        launchBusy {
            backendClient.patchParameters(moduleId, patch)
                .onSuccess {
                    if (_activeCloudModule.value?.id == moduleId) _cloudParameters.value = it
                    _message.value = "Paramètres enregistrés dans le compte."
                }
                .onFailure { _message.value = errorText(it) }
        }
    }

    /** The phone's profile only: the module keeps its token. */
    fun saveTokenOnPhone(token: String) {
        val active = _activeModule.value ?: return noLocalProfile()
        MvrModule.validateV88Token(token)?.let { _message.value = it; return }
        launchBusy {
            if (storeProfile(active.copy(apiToken = token))) {
                _message.value = "Jeton enregistré sur ce téléphone."
                pollOnce()
            }
        }
    }

    /** A blank draft is removed instead of saved. */
    fun saveMqttDraft(host: String, user: String, password: String, caPem: String, wifiPassword: String) {
        val active = _activeModule.value ?: return noLocalProfile()
        val cert = pastedCa(caPem).getOrElse { return }
        val draft = MqttDraft(
            moduleUid = active.uid,
            mqttHost = host,
            mqttUser = user,
            mqttPassword = password,
            caCertPem = cert?.normalizedPem ?: "",
            caFingerprint = cert?.sha256Fingerprint ?: "",
            wifiPassword = wifiPassword
        )
        launchBusy {
            withContext(Dispatchers.IO) {
                if (draft.isBlank) fleetRepository.clearMqttDraft(active.uid) else fleetRepository.saveMqttDraft(draft)
            }
                .onSuccess {
                    _mqttDraft.value = draft.takeUnless { it.isBlank }
                    _message.value = "Brouillon MQTT enregistré sur ce téléphone."
                }
                .onFailure { _message.value = it.message ?: "Échec de l'enregistrement du brouillon." }
        }
    }

    /**
     * The MQTT host and CA from the distribution endpoint (smartplus_prefs/mqtt_ca_url, default the
     * production one; a loopback URL runs in the downloader's test mode).
     */
    fun downloadMqttCa(onDownloaded: (DownloadedMqttCa) -> Unit) = launchBusy {
        val endpoint = prefs.getString(PREF_MQTT_CA_URL, null) ?: MqttCaDownloader.PRODUCTION_ENDPOINT
        runCatching {
            val loopback = MvrApiClient.isLoopbackHost(java.net.URI(endpoint).host ?: "")
            MqttCaDownloader(endpoint = endpoint, allowTestEndpoint = loopback).download()
        }
            .onSuccess(onDownloaded)
            .onFailure { _message.value = "Certificat CA indisponible : ${it.message}" }
    }

    /** A chosen CA file (DER or PEM) as normalised PEM text, or null with the reason in message. */
    fun readCaCertificate(bytes: ByteArray?): String? {
        if (bytes == null) {
            _message.value = "Fichier illisible."
            return null
        }
        return CaCertHelper.processCertificate(bytes).getOrElse {
            _message.value = "Certificat CA invalide : ${it.message}"
            null
        }?.normalizedPem
    }

    /** What a maintenance dialog opened now acts on; its confirm checks that it still holds. */
    fun maintenanceTarget(): PendingLocalV88Target? =
        _activeModule.value?.let { PendingLocalV88Target(it, selectionEpoch, _activeTransport.value) }

    private fun isTargetValid(target: PendingLocalV88Target?): Boolean = MaintenanceDialogPolicy.canConfirm(
        target, _activeModule.value, selectionEpoch, _activeTransport.value, _activeCloudModule.value != null
    )

    private fun confirmTarget(target: PendingLocalV88Target?): Boolean {
        val valid = isTargetValid(target)
        if (!valid) _message.value = "Le module ou la connexion a changé : action annulée."
        return valid
    }

    /** The AP-only choice holds only while the module's access point is the transport. */
    fun confirmApOnly(target: PendingLocalV88Target?): Boolean {
        val valid = isTargetValid(target)
        if (!valid) _message.value = MaintenanceDialogPolicy.AP_ONLY_LOCAL_REQUIRED_MESSAGE
        return valid
    }

    fun applyTokenOnly(target: PendingLocalV88Target?, token: String) {
        MvrModule.validateV88Token(token)?.let { _message.value = it; return }
        if (!confirmTarget(target)) return
        val original = _activeModule.value ?: return
        runV88Flow(original, original.copy(apiToken = token), null, null, listOf(tokenStep(token)))
    }

    /** An empty MQTT password keeps the module's; a blank PEM leaves its CA as it is. */
    fun applyMqttCa(target: PendingLocalV88Target?, host: String, user: String, password: String, caPem: String) {
        validateMqtt(host, user, password)?.let { _message.value = it; return }
        val cert = pastedCa(caPem).getOrElse { return }
        if (!confirmTarget(target)) return
        val original = _activeModule.value ?: return
        val candidate = original.copy(
            mqttHost = host,
            mqttUser = user,
            mqttPassword = password.ifEmpty { original.mqttPassword },
            caFingerprint = cert?.sha256Fingerprint ?: original.caFingerprint
        )
        runV88Flow(original, candidate, null, cert?.normalizedPem, mqttSteps(host, user, password) + caSteps(cert))
    }

    /** With [apOnly] the router SSID and password are sent empty: the module keeps only its access point. */
    fun applyGlobalConfiguration(
        target: PendingLocalV88Target?,
        ssid: String,
        wifiPassword: String,
        token: String,
        host: String,
        user: String,
        password: String,
        caPem: String,
        apOnly: Boolean
    ) {
        val routerSsid = if (apOnly) "" else ssid
        val routerPassword = if (apOnly) "" else wifiPassword
        val error = MvrModule.validateSsid(routerSsid)
            ?: MvrModule.validateRouterPassword(routerPassword)
            ?: MvrModule.validateV88Token(token)
            ?: validateMqtt(host, user, password)
        if (error != null) {
            _message.value = error
            return
        }
        val cert = pastedCa(caPem).getOrElse { return }
        if (!confirmTarget(target)) return
        val original = _activeModule.value ?: return
        val candidate = original.copy(
            apiToken = token,
            wifiSsid = routerSsid,
            wifiPassword = routerPassword,
            mqttHost = host,
            mqttUser = user,
            mqttPassword = password.ifEmpty { original.mqttPassword },
            caFingerprint = cert?.sha256Fingerprint ?: original.caFingerprint
        )
        val steps = listOf(
            stagingStep(ModuleCommands.ssid(routerSsid), "SSID du routeur"),
            stagingStep(ModuleCommands.routerPassword(routerPassword), "Mot de passe Wi-Fi du routeur"),
            tokenStep(token)
        ) + mqttSteps(host, user, password) + caSteps(cert)
        runV88Flow(original, candidate, routerPassword, cert?.normalizedPem, steps)
    }

    /** The pasted CA, normalised; null for a blank text. An invalid one is reported in the message. */
    private fun pastedCa(caPem: String): Result<NormalizedCertificate?> =
        if (caPem.isBlank()) Result.success(null)
        else CaCertHelper.processCertificateText(caPem).onFailure { _message.value = "Certificat CA invalide : ${it.message}" }

    private fun validateMqtt(host: String, user: String, password: String): String? =
        MvrModule.validateMqttHost(host)
            ?: MvrModule.validateMqttCredential(user, "L'utilisateur MQTT")
            ?: password.takeIf { it.isNotEmpty() }?.let { MvrModule.validateMqttCredential(it, "Le mot de passe MQTT") }

    /** A staging step whose success reply is the module's "OK <word>". */
    private fun stagingStep(command: String, label: String) =
        StagingStep(command, label) { reply -> ModuleCommands.isOkReply(command, reply) }

    private fun tokenStep(token: String) = stagingStep(ModuleCommands.token(token), "Jeton API / mot de passe AP")

    private fun mqttSteps(host: String, user: String, password: String): List<StagingStep> = listOfNotNull(
        stagingStep(ModuleCommands.mqttHost(host), "Hôte MQTT"),
        stagingStep(ModuleCommands.mqttUser(user), "Utilisateur MQTT"),
        password.takeIf { it.isNotEmpty() }?.let { stagingStep(ModuleCommands.mqttPassword(it), "Mot de passe MQTT") }
    )

    private fun caSteps(cert: NormalizedCertificate?): List<StagingStep> {
        if (cert == null) return emptyList()
        val chunks = cert.chunks.mapIndexed { index, chunk ->
            stagingStep(ModuleCommands.caChunk(chunk), "Certificat CA : bloc ${index + 1}/${cert.chunks.size}")
        }
        return listOf(stagingStep(ModuleCommands.caBegin(cert.length, cert.crc32Hex), "Certificat CA : début")) +
            chunks + stagingStep(ModuleCommands.CFG_CA_END, "Certificat CA : vérification")
    }

    /** The staged V88 flow; the transport stays as it is until it ends. */
    private fun runV88Flow(
        original: MvrModule,
        candidate: MvrModule,
        routerPassword: String?,
        caPem: String?,
        steps: List<StagingStep>
    ) {
        connectionStateMachine.isConfiguring = true
        _v88Error.value = null
        _v88StepLabel.value = "Vérification de l'état du module"
        _v88ConfigState.value = V88ConfigState.STAGING
        launchBusy {
            try {
                stageAndApply(original, candidate, routerPassword, caPem, steps)
            } finally {
                connectionStateMachine.isConfiguring = false
            }
        }
    }

    private suspend fun stageAndApply(
        original: MvrModule,
        candidate: MvrModule,
        routerPassword: String?,
        caPem: String?,
        steps: List<StagingStep>
    ) {
        val token = original.apiToken
        // 1. The module must be ready: strict status, V88, file system mounted, nothing running.
        val before = mvrApiClient.getStatus(localBaseUrl, token)
            .getOrElse { return failV88(it.message ?: "Module injoignable.") }
            .toMaintenanceStatus()
        if (!before.isReadyForStaging) return failV88(notReadyText(before))

        // 2. The envelope lets the phone recover whatever happens next.
        val envelope = V88RecoveryEnvelope(
            targetUid = original.uid,
            targetCleanId = original.getCleanId(),
            originalModule = original,
            candidateModule = candidate,
            newRouterPassword = routerPassword,
            caCertPem = caPem
        )
        if (!saveEnvelope(envelope) || !savePhase(V88RecoveryPhase.STAGING_IN_PROGRESS)) {
            return failV88("Impossible d'enregistrer l'état de reprise sur ce téléphone.")
        }

        // 3. Staging: each value is held in the module's RAM until the apply.
        for (step in steps) {
            _v88StepLabel.value = step.stepLabel
            val reply = mvrApiClient.sendMaintenanceCommand(localBaseUrl, token, step.command)
                .getOrElse { return abortV88(token, it.message ?: "Module injoignable.") }
            if ((reply.statusCode != 200 && reply.statusCode != 202) || !step.matchesResponse(reply.body)) {
                return abortV88(token, MvrMqttClient.translateFirmwareError(reply.body))
            }
        }

        // 4. The module must report what was staged, and still be ready.
        _v88StepLabel.value = "Contrôle des valeurs en attente"
        val staged = mvrApiClient.getStatus(localBaseUrl, token)
            .getOrElse { return abortV88(token, it.message ?: "Module injoignable.") }
        if (!staged.isParamsStaged || (caPem != null && !staged.isCaStaged)) {
            return abortV88(token, "Le module n'a pas confirmé les valeurs en attente.")
        }
        val ready = staged.toMaintenanceStatus()
        if (!ready.isReadyForApply) return abortV88(token, notReadyText(ready))
        if (!savePhase(V88RecoveryPhase.READY_FOR_APPLY) || !savePhase(V88RecoveryPhase.APPLY_REQUESTED)) {
            return abortV88(token, "Impossible d'enregistrer l'état de reprise sur ce téléphone.")
        }

        // 5. Apply: the module saves and restarts. Without a reply it may have restarted already,
        // so the detection decides.
        _v88StepLabel.value = "Enregistrement et redémarrage du module"
        val reply = mvrApiClient.sendMaintenanceCommand(localBaseUrl, token, ModuleCommands.CFG_APPLY).getOrNull()
        if (reply != null &&
            ((reply.statusCode != 200 && reply.statusCode != 202) || !ModuleCommands.isOkReply(ModuleCommands.CFG_APPLY, reply.body))
        ) {
            return abortV88(token, MvrMqttClient.translateFirmwareError(reply.body))
        }
        savePhase(V88RecoveryPhase.APPLY_SENT)
        _v88ConfigState.value = V88ConfigState.RESTARTING
        detectRestartedModule()
    }

    /**
     * 6. Polls the module with the candidate's token until it answers with nothing staged and no
     * flash write, then saves the candidate profile. Without an answer in time: rescue.
     */
    private suspend fun detectRestartedModule() {
        val envelope = recoveryEnvelope ?: return
        val candidate = envelope.candidateModule
        _v88StepLabel.value = "Attente du redémarrage du module"
        val status = withContext(Dispatchers.IO) {
            var found: ModuleStatus? = null
            var droppedOff = envelope.phase != V88RecoveryPhase.APPLY_SENT.name
            withTimeoutOrNull(detectionTimeoutMs) {
                while (found == null) {
                    val answer = mvrApiClient.getStatus(localBaseUrl, candidate.apiToken).getOrNull()
                    if (answer == null && !droppedOff) {
                        droppedOff = true
                        savePhase(V88RecoveryPhase.APPLY_OBSERVED)
                    }
                    if (answer != null && answer.dirty == 0 && answer.staged == 0) found = answer else delay(detectionIntervalMs)
                }
            }
            found
        }
        if (status == null || !savePhase(V88RecoveryPhase.POST_REBOOT_OBSERVED) || !storeProfile(candidate)) {
            _v88StepLabel.value = null
            _v88ConfigState.value = V88ConfigState.RESCUE_REQUIRED
            return
        }
        savePhase(V88RecoveryPhase.CLEANUP_PENDING)
        withContext(Dispatchers.IO) {
            fleetRepository.clearRecoveryEnvelope(envelope.targetUid)
            fleetRepository.clearMqttDraft(envelope.targetUid)
        }
        recoveryEnvelope = null
        _mqttDraft.value = null
        _status.value = status
        _isOnline.value = true
        _v88StepLabel.value = null
        _v88ConfigState.value = V88ConfigState.SUCCESS
    }

    private suspend fun saveEnvelope(envelope: V88RecoveryEnvelope): Boolean {
        val saved = withContext(Dispatchers.IO) { fleetRepository.saveRecoveryEnvelope(envelope) }.isSuccess
        if (saved) recoveryEnvelope = envelope
        return saved
    }

    private suspend fun savePhase(phase: V88RecoveryPhase): Boolean {
        val envelope = recoveryEnvelope ?: return false
        return saveEnvelope(envelope.copy(phase = phase.name, timestampMs = System.currentTimeMillis()))
    }

    /** Drops what was staged on the module; the phone's profile did not change. */
    private suspend fun abortV88(token: String, error: String) {
        mvrApiClient.sendMaintenanceCommand(localBaseUrl, token, ModuleCommands.CFG_CANCEL)
        recoveryEnvelope?.let { envelope ->
            withContext(Dispatchers.IO) { fleetRepository.clearRecoveryEnvelope(envelope.targetUid) }
        }
        recoveryEnvelope = null
        failV88(error)
    }

    private fun failV88(error: String) {
        _v88Error.value = error
        _v88StepLabel.value = null
        _v88ConfigState.value = V88ConfigState.ERROR
    }

    private fun notReadyText(status: V88MaintenanceStatus): String = when {
        !status.hasRequiredFields -> status.missingFieldDetails ?: "Statut du module incomplet."
        !status.isVersion88 -> "Firmware V88 requis pour cette configuration."
        !status.isFsMounted -> "Système de fichiers du module indisponible."
        !status.isDirtyZero -> "Enregistrement en cours sur le module : patientez."
        !status.areOutputsIdle -> "Sorties actives ou programmées : arrêtez-les avant de configurer."
        else -> "Erreur d'enregistrement signalée par le module."
    }

    /** Looks for the restarted module again, with the candidate's token. */
    fun retryDetection() {
        if (recoveryEnvelope == null) {
            _v88ConfigState.value = V88ConfigState.IDLE
            return
        }
        connectionStateMachine.isConfiguring = true
        _v88ConfigState.value = V88ConfigState.RESTARTING
        launchBusy {
            try {
                detectRestartedModule()
            } finally {
                connectionStateMachine.isConfiguring = false
            }
        }
    }

    /** Puts the profile from before the flow back on this phone; the module is not touched. */
    fun restorePreviousProfile() {
        val envelope = recoveryEnvelope ?: return
        launchBusy {
            if (storeProfile(envelope.originalModule)) {
                withContext(Dispatchers.IO) { fleetRepository.clearRecoveryEnvelope(envelope.targetUid) }
                    .onFailure { _message.value = it.message }
                recoveryEnvelope = null
                _v88ConfigState.value = V88ConfigState.IDLE
                _message.value = "Profil précédent restauré sur ce téléphone."
                pollOnce()
            }
        }
    }

    /** Closes the success or error dialog. */
    fun acknowledgeV88Result() {
        _v88Error.value = null
        _v88ConfigState.value = V88ConfigState.IDLE
    }

    fun cancelPendingChanges() = sendSettingsCommand(ModuleCommands.CFG_CANCEL, "Modifications en attente annulées.")

    fun applyMotorDuration(seconds: Int?) {
        if (seconds == null || seconds !in 1..600) {
            _message.value = "Durée invalide : de 1 à 600 secondes."
            return
        }
        sendSettingsCommand(ModuleCommands.motorDuration(seconds), "Durée max moteur : $seconds s.")
    }

    fun setOutputMode(motor: Boolean) =
        sendSettingsCommand(ModuleCommands.outputMode(motor), if (motor) "Mode Moteur activé." else "Mode Éclairage activé.")

    fun restartModule(target: PendingLocalV88Target?) {
        if (confirmTarget(target)) sendSettingsCommand(ModuleCommands.RESTART, "Redémarrage du module demandé.")
    }

    fun resetModule(target: PendingLocalV88Target?) {
        if (confirmTarget(target)) sendSettingsCommand(ModuleCommands.RESET, "Module réinitialisé.")
    }

    fun factoryReset(target: PendingLocalV88Target?) {
        if (!MaintenanceDialogPolicy.isFactoryResetEnabled()) {
            _message.value = MaintenanceDialogPolicy.FACTORY_RESET_DISABLED_MESSAGE
            return
        }
        if (confirmTarget(target)) sendSettingsCommand(ModuleCommands.CFG_DEFAULT, "Retour aux valeurs d'usine demandé.")
    }

    /** One command to the module; its reply, translated when it is an error, goes to message. */
    private fun sendSettingsCommand(command: String, successMessage: String) {
        val module = _activeModule.value ?: return noLocalProfile()
        launchBusy {
            mvrApiClient.sendMaintenanceCommand(localBaseUrl, module.apiToken, command)
                .onSuccess { reply ->
                    val ok = (reply.statusCode == 200 || reply.statusCode == 202) && ModuleCommands.isOkReply(command, reply.body)
                    _message.value = if (ok) successMessage else MvrMqttClient.translateFirmwareError(reply.body)
                }
                .onFailure { _message.value = it.message ?: "Module injoignable." }
            pollOnce()
        }
    }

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
        const val PREF_MQTT_CA_URL = "mqtt_ca_url"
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

/** The server's message for a backend error, else the exception's own text. */
internal fun errorText(error: Throwable): String =
    (error as? BackendApiException)?.errorMessage ?: error.message ?: error.toString()
