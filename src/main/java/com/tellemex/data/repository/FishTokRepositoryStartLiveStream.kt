/*
 * Asks the server to start a live stream and returns the new stream id wrapped in a Result.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient

internal suspend fun startLiveStream(title: String, location: String, targetFish: String): Result<Int> {
    return try {
        val response = FishTokApiClient.apiService.startLiveStream(mapOf("title" to title, "location" to location, "fish_type" to targetFish, "description" to "Live from $location"))
        val liveId = response.body()?.streamId
        // A success status with no stream id still counts as failure; the server's error text is
        // used when present.
        if (response.isSuccessful && liveId != null) Result.success(liveId) else Result.failure(IllegalStateException(response.body()?.error ?: "Unable to start the live stream."))
    } catch (e: Exception) { Result.failure(e) }
}
