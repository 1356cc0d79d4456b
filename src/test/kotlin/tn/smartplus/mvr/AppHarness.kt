package tn.smartplus.mvr

import android.content.Context
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.BackendStandIn
import standin.CaStandIn
import standin.ModuleStandIn
import tn.smartplus.mvr.viewmodel.MvrViewModel
import java.io.Closeable
import java.time.Duration

/**
 * Starts the backend, module and CA stand-ins on loopback, points the app's settings at them as the
 * start does, and launches MainActivity inside a ComposeUiTest.
 */
@OptIn(ExperimentalTestApi::class)
class AppHarness(val test: ComposeUiTest) : Closeable {
    val backend = BackendStandIn().start()
    val module = ModuleStandIn(BackendStandIn.SEED_ONLINE_MODULE_ID, restartDelayMillis = 300).start()
    val ca = CaStandIn().start()
    lateinit var controller: ActivityController<MainActivity>

    init {
        RuntimeEnvironment.getApplication().getSharedPreferences(MvrViewModel.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", backend.rootUrl)
            .putString(MvrViewModel.PREF_LOCAL_BASE_URL, module.baseUrl)
            .putString(MvrViewModel.PREF_MQTT_CA_URL, ca.endpointUrl)
            .commit()
    }

    fun launch(): AppHarness {
        ComposeHost.override = { content -> test.setContent(content) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return this
    }

    val viewModel: MvrViewModel
        get() = MainActivity::class.java.getDeclaredField("viewModel\$delegate")
            .apply { isAccessible = true }.get(controller.get()).let { (it as Lazy<*>).value as MvrViewModel }

    /**
     * Runs the main looper and the composition until [condition] holds. The looper's clock moves
     * with the wall clock, so the view model's delays run out as they would on a device.
     */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            test.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("Timed out waiting for $what; the screen holds:\n" + test.onAllNodes(isRoot()).printToString())
            }
            Thread.sleep(50)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) {
        test.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the first enabled node showing [text]; buttons are disabled while the app is busy. */
    fun click(text: String) {
        val matcher = hasText(text, substring = true) and isEnabled()
        waitUntil("\"$text\" enabled") { test.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        test.onAllNodes(matcher)[0].performClick()
    }

    fun tab(label: String) = test.onNode(hasText(label) and isSelectable()).performClick()

    /** Logs in through the Connexion tab's view model call and waits for the sync. */
    fun login(email: String = BackendStandIn.SEED_OWNER_EMAIL, password: String = BackendStandIn.SEED_OWNER_PASSWORD) {
        viewModel.login(email, password)
        waitUntil("login") { viewModel.cloudModules.value.isNotEmpty() }
    }

    override fun close() {
        ComposeHost.override = null
        if (::controller.isInitialized) controller.pause().stop().destroy()
        backend.stop()
        module.stop()
        ca.stop()
    }
}
