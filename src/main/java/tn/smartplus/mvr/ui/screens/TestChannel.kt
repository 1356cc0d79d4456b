/*
 * Asks the view model to test one external channel and reports the outcome in message, with busy
 * held true meanwhile.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.runtime.MutableState
import tn.smartplus.mvr.viewmodel.MvrViewModel

internal suspend fun testChannel(
    viewModel: MvrViewModel,
    moduleId: String,
    canal: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    busy.value = true
    try {
        // Success only means the test was queued, so its result needs a later refresh.
        viewModel.testExternalChannel(moduleId, canal).onSuccess {
            message.value = "Test mis en attente. Actualisez pour consulter son résultat."
        }.onFailure { message.value = advancedError(it) }
    } finally {
        busy.value = false
    }
}
