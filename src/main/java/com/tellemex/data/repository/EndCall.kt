/*
 * Asks the server to end a call, reporting whether any of the attempts succeeded.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun endCall(callId: String): Boolean {
    // Up to three attempts, pausing a little longer after each failed one.
    repeat(3) { attempt ->
        try {
            val response = FishTokApiClient.apiService.endCall(mapOf("call_id" to callId))
            if (response.isSuccessful && response.body()?.success == true) return true
        } catch (error: Exception) {
            // Rethrows cancellation so the coroutine stops rather than retrying.
            if (error is CancellationException) throw error
        }
        // Waits 750 ms, then 1500 ms; no wait follows the third attempt.
        if (attempt < 2) delay(750L * (attempt + 1))
    }
    return false
}
