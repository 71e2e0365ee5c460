/*
 * Requests a LiveKit token and server URL for a stream's room, returning the outcome as a Result.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.LiveKitTokenResponse

suspend fun getLiveKitToken(streamId: Int): Result<LiveKitTokenResponse> = try {
    // The room name comes from the stream id, so stream 42 asks for room live_42.
    val response = FishTokApiClient.apiService.getLiveKitToken(
        mapOf("room" to "live_$streamId")
    )
    val body = response.body()
    // Success needs both url and token non-blank; otherwise the server's error text, or a fixed
    // message, becomes the failure.
    if (response.isSuccessful && !body?.url.isNullOrBlank() && !body?.token.isNullOrBlank()) {
        Result.success(body!!)
    } else {
        Result.failure(IllegalStateException(body?.error ?: "Unable to authorise the live stream."))
    }
} catch (error: Exception) {
    Result.failure(error)
}
