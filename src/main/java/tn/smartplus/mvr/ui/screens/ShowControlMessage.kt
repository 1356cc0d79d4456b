/*
 * Shows a message in the given snackbar, suspending until it is dismissed.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showControlMessage(
    snackbar: SnackbarHostState,
    message: String
) {
    snackbar.showSnackbar(message)
}
