package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.Composable
import tn.smartplus.mvr.viewmodel.MvrViewModel

// Not SettingsScreen.kt: the compiler would name this file's singletons class
// ComposableSingletons$SettingsScreenKt, which ComposableSingletons.SettingsScreenKt.kt declares.
@Composable
fun SettingsScreen(viewModel: MvrViewModel) {
}
