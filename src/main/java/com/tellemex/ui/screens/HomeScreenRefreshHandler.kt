package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState

import com.tellemex.ui.viewmodel.FishTokViewModel

/** 피드 새로고침 핸들러 — 백그라운드 동기화 트리거 + 1초 대기 후 새로고침 해제 */
internal class HomeScreenRefreshHandler(
    private val viewModel: FishTokViewModel,
    private val isRefreshing: MutableState<Boolean>
) {
    suspend fun refresh() {
        viewModel.triggerBackgroundSync()
        viewModel.refreshAllData()
        // Keeps the refresh indicator visible at least one second after both calls return.
        kotlinx.coroutines.delay(1000)
        // Cleared only on normal completion; cancellation during the delay leaves it true.
        isRefreshing.value = false
    }
}
