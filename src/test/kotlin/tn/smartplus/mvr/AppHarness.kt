package tn.smartplus.mvr

import android.content.Context
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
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
                throw AssertionError("Timed out waiting for $what; the screen holds:\n" + test.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            }
            Thread.sleep(50)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) {
        test.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicks the first enabled node showing [text] through its click action, wherever the screen is
     * scrolled; buttons are disabled while the app is busy.
     */
    fun click(text: String) {
        val matcher = hasText(text, substring = true) and isEnabled() and hasClickAction()
        waitUntil("\"$text\" enabled") { test.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        test.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The text field labelled [label]. */
    fun field(label: String) = test.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * A local profile as a user makes it: added and named in Réglages, "Point d'accès" chosen on
     * Connexion, then [token] typed in Réglages' device card and saved on the phone.
     */
    fun addLocalProfile(name: String, id: String, token: String) {
        tab("Réglages")
        val profiles = viewModel.localModules.value.size
        test.onNodeWithContentDescription("Ajouter un module").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("profile added") { viewModel.localModules.value.size > profiles }
        field("Nom personnalisé").performTextReplacement(name)
        field("ID du module").performTextReplacement(id)
        click("Enregistrer les libellés")
        waitForText("Libellés enregistrés")
        accessPoint()
        tab("Réglages")
        waitUntil("device card") { test.onAllNodes(hasSetTextAction() and hasText("Jeton API", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        field("Jeton API").performTextReplacement(token)
        click("Enregistrer le jeton sur ce téléphone")
        waitForText("Jeton enregistré sur ce téléphone")
        waitUntil("idle") { !viewModel.isBusy.value }
    }

    fun tab(label: String) = test.onNode(hasText(label) and isSelectable()).performClick()

    /** Picks [item] in Commande's target picker, as the user does. */
    fun pick(item: String) {
        test.onNodeWithText("Cible :", substring = true).performClick()
        waitForText(item)
        test.onNodeWithText(item).performClick()
    }

    /** Chooses "Point d'accès" on Connexion. */
    fun accessPoint() {
        tab("Connexion")
        test.onNodeWithText("Point d'accès").performClick()
    }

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

/** Test-only switch of an account to the paid offer; the stand-in itself keeps every account on BASIC. */
fun BackendStandIn.setPremium(email: String) {
    synchronized(lock) { userByEmail(email)!!.apply { offer = BackendStandIn.OFFER_PREMIUM; offerSince = System.currentTimeMillis() } }
}
