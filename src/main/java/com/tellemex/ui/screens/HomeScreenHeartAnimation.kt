package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState

/** 하트 애니메이션 상태 관리 — 800ms 후 자동 숨김 */
private class HomeScreenHeartAnimation(
    private val showHeartAnimation: MutableState<Boolean>
) {
    suspend fun hide() {
        // Waits 800 ms before hiding; cancelling the coroutine leaves the heart visible.
        kotlinx.coroutines.delay(800)
        showHeartAnimation.value = false
    }
}
