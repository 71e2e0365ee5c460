/*
 * Adds one elapsed second per one-second delay while streaming stays true, without resetting the
 * count.
 */
package com.tellemex.ui.viewmodel

import kotlinx.coroutines.delay

private suspend fun FishTokViewModel.liveStreamTimer() {
    while (isLiveStreaming.value) {
        delay(1_000)
        liveStreamElapsedSeconds.value += 1
    }
}
