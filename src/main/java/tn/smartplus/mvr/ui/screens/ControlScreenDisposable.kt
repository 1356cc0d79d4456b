/*
 * Cleanup returned from a DisposableEffect: when the effect leaves composition, it detaches the
 * lifecycle observer and stops the view model's polling.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal class ControlScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: MvrViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.stopPolling()
    }
}
