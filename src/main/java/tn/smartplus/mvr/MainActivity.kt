/*
 * Hosts the app's Compose UI: a scaffold with a top bar that shows the active module or connection
 * mode, a bottom bar of navigation tabs, and a content area that shows one screen for the selected
 * tab. A single MvrViewModel, scoped to the activity, is passed to every screen, so all tabs read
 * and change the same state. The top bar collects the view model's busy flag, active module,
 * active cloud module and connection mode as Compose state, so it recomposes when any of them
 * changes. The selected tab is held only in remembered composition state, not in the view model.
 */
package tn.smartplus.mvr

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tn.smartplus.mvr.model.ConnectionMode
import tn.smartplus.mvr.ui.screens.ConnectScreen
import tn.smartplus.mvr.ui.screens.ControlScreen
import tn.smartplus.mvr.ui.screens.DiagnosticScreen
import tn.smartplus.mvr.ui.screens.PlanningScreen
import tn.smartplus.mvr.ui.screens.SettingsScreen
import tn.smartplus.mvr.ui.screens.SharingScreen
import tn.smartplus.mvr.ui.theme.SmartPlusTheme
import tn.smartplus.mvr.ui.theme.TealPrimary
import tn.smartplus.mvr.viewmodel.MvrViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps the same instance across configuration changes such as
     * rotation. That one instance is handed to all six screens instead of each screen creating its
     * own.
     */
    private val viewModel: MvrViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SmartPlusTheme {
                // remember, unlike rememberSaveable, keeps the tab only across recompositions.
                // When the activity is recreated, the selection goes back to CONTROL even though
                // the view model survives.
                var selectedTab by remember { mutableStateOf(NavigationTab.CONTROL) }
                val isBusy by viewModel.isBusy.collectAsState()
                val activeModule by viewModel.activeModule.collectAsState()
                val activeCloudModule by viewModel.activeCloudModule.collectAsState()

                Scaffold(
                    topBar = {
                        Column {
                            TopAppBar(
                                title = {
                                    Column {
                                        Text(
                                            text = "SMART PLUS",
                                            color = TealPrimary,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            letterSpacing = 2.sp
                                        )
                                        // The connection mode is collected here inside the title
                                        // slot, while the other three flows are collected at the
                                        // top of setContent. The title below needs the mode to
                                        // choose its text.
                                        val connectionMode by viewModel.connectionMode.collectAsState()

                                        // Affichage du nom/ID du module actif en haut
                                        val titleText = when {
                                            // The order of the branches sets their priority, so a
                                            // cloud module outranks any local module and any
                                            // connection mode. For example, a cloud module with
                                            // nom "Salon" and id 7 gives the title "Salon (Cloud
                                            // #7)".
                                            activeCloudModule != null -> "${activeCloudModule?.nom} (Cloud #${activeCloudModule?.id})"
                                            // A local module is named only outside INTERNET mode,
                                            // and a blank name falls back to the default title. In
                                            // INTERNET mode with no cloud module, the next branch
                                            // applies even when activeModule is set.
                                            activeModule != null && connectionMode != ConnectionMode.INTERNET ->
                                                activeModule?.name?.takeIf { it.isNotBlank() } ?: "Smart Plus"
                                            connectionMode == ConnectionMode.INTERNET -> "Smart Plus · Mode Internet"
                                            else -> "Smart Plus"
                                        }
                                        Text(
                                            text = titleText,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                },
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = MaterialTheme.colorScheme.surface
                                )
                            )
                            // The bar appears under the app bar only while isBusy is true. This
                            // makes the topBar column taller, and the innerPadding that Scaffold
                            // passes to the content follows that height.
                            if (isBusy) {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = TealPrimary
                                )
                            }
                        }
                    },
                    bottomBar = {
                        NavigationBar(
                            containerColor = MaterialTheme.colorScheme.surface,
                            tonalElevation = 8.dp
                        ) {
                            // One item is drawn per enum constant, in declaration order. Both when
                            // expressions in this file are exhaustive with no else branch, so a
                            // new NavigationTab constant must get an icon here and a screen below,
                            // or the code will not compile.
                            NavigationTab.values().forEach { tab ->
                                NavigationBarItem(
                                    selected = selectedTab == tab,
                                    onClick = {
                                        if (selectedTab != tab) {
                                            // The view model's message is cleared only when the
                                            // user moves to a different tab. Tapping the tab that
                                            // is already selected keeps the message.
                                            viewModel.clearMessage()
                                        }
                                        selectedTab = tab
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = when (tab) {
                                                NavigationTab.CONTROL -> Icons.Default.Tune
                                                NavigationTab.PLANNING -> Icons.Default.CalendarMonth
                                                NavigationTab.SHARING -> Icons.Default.Share
                                                NavigationTab.SETTINGS -> Icons.Default.Settings
                                                NavigationTab.DIAGNOSTIC -> Icons.Default.Analytics
                                                NavigationTab.CONNECT -> Icons.Default.Wifi
                                            },
                                            contentDescription = tab.label
                                        )
                                    },
                                    label = {
                                        Text(
                                            text = tab.label,
                                            fontSize = 10.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                )
                            }
                        }
                    }
                ) { innerPadding ->
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                            .background(MaterialTheme.colorScheme.background),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only the selected screen is in composition. Switching tabs drops the
                        // previous screen's remembered local state, while anything held in the
                        // shared view model remains.
                        when (selectedTab) {
                            NavigationTab.CONTROL -> ControlScreen(viewModel)
                            NavigationTab.PLANNING -> PlanningScreen(viewModel)
                            NavigationTab.SHARING -> SharingScreen(viewModel)
                            NavigationTab.SETTINGS -> SettingsScreen(viewModel)
                            NavigationTab.DIAGNOSTIC -> DiagnosticScreen(viewModel)
                            NavigationTab.CONNECT -> ConnectScreen(viewModel)
                        }
                    }
                }
            }
        }
    }
}
