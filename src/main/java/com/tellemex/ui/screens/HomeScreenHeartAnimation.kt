package com.tellemex.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** The heart animation's state: hidden again after 800 ms. */
private class HomeScreenHeartAnimation(
    private val showHeartAnimation: MutableState<Boolean>
) {
    suspend fun hide() {
        // Waits 800 ms before hiding; cancelling the coroutine leaves the heart visible.
        delay(800)
        showHeartAnimation.value = false
    }
}
