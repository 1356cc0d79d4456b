package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.Composable
import tn.smartplus.mvr.viewmodel.MvrViewModel

@Composable
fun SharingScreen(viewModel: MvrViewModel) {
}
