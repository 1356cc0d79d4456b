package tn.smartplus.mvr

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun start_opensEveryTab() = runComposeUiTest {
        AppHarness(this).launch().use { app ->
            app.waitForText("SMART PLUS")
            app.tab("Planning")
            app.waitForText("Sélectionnez un module Cloud")
            app.login()
            app.viewModel.selectCloudModule(app.viewModel.cloudModules.value.first())
            app.tab("Diagnostic")
            app.waitForText("Offre active")
            app.waitForText("(Cloud #")
        }
    }
}
