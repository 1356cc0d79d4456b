/*
 * After an 800 ms delay, refreshes the active cloud module status.
 */
package tn.smartplus.mvr.viewmodel

import kotlinx.coroutines.delay

internal suspend fun MvrViewModel.refreshAfterSendDelay() {
    delay(800)
    refreshActiveCloudModuleStatus()
}
