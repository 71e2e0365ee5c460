/*
 * Waits four seconds, then clears the view model's call error message by setting it to null.
 */
package com.tellemex

import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.delay

internal suspend fun clearCallErrorAfterDelay(viewModel: FishTokViewModel) {
    delay(4000L) // dismiss after 4 seconds
    viewModel.callErrorMessage.value = null
}
