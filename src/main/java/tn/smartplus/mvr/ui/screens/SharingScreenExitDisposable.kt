/*
 * Cleanup result for a disposable effect: when Compose disposes it, the view model is told that
 * the sharing screen was left.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import tn.smartplus.mvr.viewmodel.MvrViewModel

class SharingScreenExitDisposable(
    private val viewModel: MvrViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onSharingScreenExited()
    }
}
