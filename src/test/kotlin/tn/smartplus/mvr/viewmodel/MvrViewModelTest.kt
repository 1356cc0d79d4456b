package tn.smartplus.mvr.viewmodel

import android.content.Context
import android.os.Looper
import androidx.activity.defaultViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BackendStandIn
import tn.smartplus.mvr.model.ActiveTransport
import tn.smartplus.mvr.model.ClientProfile
import tn.smartplus.mvr.model.CloudCommandResponse
import tn.smartplus.mvr.model.CloudModule
import tn.smartplus.mvr.network.SessionState
import tn.smartplus.mvr.security.SecureStorage

/** Rules of the view model that the screens' jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MvrViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn().start()
    private val store = ViewModelStore()

    @After
    fun tearDown() {
        store.clear()
        backend.stop()
    }

    private fun newViewModel(): MvrViewModel {
        app.getSharedPreferences(MvrViewModel.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", backend.baseUrl)
            .commit()
        // The provider caches by class in this store, so later calls within one test return the
        // same instance.
        return ViewModelProvider.create(store, defaultViewModelFactory(app))[MvrViewModel::class]
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // The condition is checked before each idle; after 15 s the assertTrue fails with the
        // description.
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A context that the view model holds valid: same account, module, selection and session. */
    private fun validContext(vm: MvrViewModel, startedAtMs: Long = System.currentTimeMillis()): CommandTrackingContext {
        // Setting the client and the selection here makes the returned context carry the same
        // account, module, session epoch and selection epoch that the view model now holds.
        vm._currentClient.value = ClientProfile(id = "compte-1")
        vm.selectCloudModule(CloudModule(id = "100001", droit = "proprietaire"))
        return CommandTrackingContext("cmd-1", "100001", "compte-1", vm.backendClient.currentEpoch, vm.cloudServiceSelection, startedAtMs)
    }

    /**
     * Returns the time the call took in milliseconds; if tracking runs past 10 s, withTimeout
     * throws and fails the test.
     */
    private fun track(vm: MvrViewModel, ctx: CommandTrackingContext, statut: String): Long = runBlocking {
        val t0 = System.currentTimeMillis()
        withTimeout(10_000) { vm.trackCommand(ctx, CloudCommandResponse(commandeId = ctx.commandId, statut = statut)) }
        System.currentTimeMillis() - t0
    }

    @Test
    fun tracking_stopsOnInvalidContextAndOn401_andWarnsAfter36sOnlyWhenNotTerminal() {
        val vm = newViewModel()
        val ctx = validContext(vm)
        // Another selection invalidates the context: no request, no message.
        assertTrue(track(vm, ctx.copy(selectionEpoch = ctx.selectionEpoch - 1), "publiee") < 2_000)
        // Not logged in to the backend: the lookup fails with 401 and tracking stops at once.
        assertTrue(track(vm, ctx, "publiee") < 2_000)
        assertEquals("", vm.lastCommandMessage.value)
        // 36 s after the start, a terminal command ends quietly...
        track(vm, ctx.copy(startedAtMs = ctx.startedAtMs - 36_000), "executee")
        assertEquals("", vm.lastCommandMessage.value)
        // ...and a command still in flight leaves the warning.
        track(vm, ctx.copy(startedAtMs = ctx.startedAtMs - 36_000), "publiee")
        assertEquals("Suivi non actualisé. Consultez l'état des sorties.", vm.lastCommandMessage.value)
        assertEquals("Suivi non actualisé. Consultez l'état des sorties.", vm.message.value)
    }

    @Test
    fun reconnectRequired_dropsTheModuleState() {
        // A refresh left in flight at start: the client asks for a new login.
        SecureStorage(app).setRefreshInFlight(true)
        val vm = newViewModel()
        await("reconnect state") { vm.sessionState.value == SessionState.RECONNECT_REQUIRED }
        assertEquals("Reconnexion requise : session expirée ou compromise", vm.message.value)
        assertNull(vm.status.value)
        assertEquals(false, vm.isOnline.value)
    }

    @Test
    fun loginSyncsTheAccount_logoutEndsItsCloudContext() {
        val vm = newViewModel()
        vm.login(BackendStandIn.SEED_OWNER_EMAIL, BackendStandIn.SEED_OWNER_PASSWORD)
        await("sync") { vm.cloudSubscription.value != null && vm.cloudModules.value.size == 2 }
        assertEquals(BackendStandIn.SEED_OWNER_NAME, vm.currentClient.value?.nom)
        assertEquals(SessionState.AUTHENTICATED, vm.sessionState.value)
        // The owned cloud modules without a local profile are listed as local entries too.
        assertTrue(vm.localModules.value.any { it.uid == "cloud-local:${BackendStandIn.SEED_ONLINE_MODULE_ID}" })
        vm.selectCloudModule(vm.cloudModules.value.first { it.id == BackendStandIn.SEED_ONLINE_MODULE_ID })
        await("API transport") { vm.activeTransport.value == ActiveTransport.API }

        vm.logout()
        await("logged out") { vm.sessionState.value == SessionState.LOGGED_OUT }
        assertNull(vm.currentClient.value)
        // After logout the selected cloud module and the subscription must also be null, not only
        // the client.
        assertNull(vm.activeCloudModule.value)
        assertNull(vm.cloudSubscription.value)
    }
}
