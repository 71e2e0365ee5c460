package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState

import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.delay

/** Feed refresh handler: starts a background sync, then clears the refreshing flag after one second. */
internal class HomeScreenRefreshHandler(
    private val viewModel: FishTokViewModel,
    private val isRefreshing: MutableState<Boolean>
) {
    suspend fun refresh() {
        viewModel.triggerBackgroundSync()
        viewModel.refreshAllData()
        // Keeps the refresh indicator visible at least one second after both calls return.
        delay(1000)
        // Cleared only on normal completion; cancellation during the delay leaves it true.
        isRefreshing.value = false
    }
}
