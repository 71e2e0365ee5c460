/*
 * Tells the server a live stream ended, with its peak viewer count, swallowing any thrown error.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient

suspend fun endLiveStream(streamId: Int, viewersPeak: Int) = try {
    FishTokApiClient.apiService.endLiveStream(streamId, viewersPeak)
} catch (error: Exception) {
    Unit
}
