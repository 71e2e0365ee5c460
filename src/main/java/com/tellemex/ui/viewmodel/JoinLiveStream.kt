package com.tellemex.ui.viewmodel

import kotlinx.coroutines.delay

internal suspend fun FishTokViewModel.joinLiveStreamPolling() {
    if (activeLiveViewer.value == null) return
    repository.fetchLiveStreams()
    // Counts consecutive one-second probes without remote video; ten in a row ends the stream.
    var staleProbes = 0
    while (true) {
        if (liveKit.refreshRemoteVideo()) {
            staleProbes = 0
        } else {
            // After ten probes the count keeps rising and leaving is requested again on every
            // later miss.
            staleProbes += 1
            if (staleProbes >= 10) {
                leaveLiveStream("This live stream has ended.")
            }
        }
        delay(1_000)
        // Rechecked after each delay so leaving the stream stops polling within one second.
        if (activeLiveViewer.value == null) return
        repository.fetchLiveStreams()
    }
}
