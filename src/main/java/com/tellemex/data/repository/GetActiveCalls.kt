/*
 * Fetches the calls currently active on the server.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.CallSession

suspend fun getActiveCalls(): List<CallSession> {
    return try {
        val response = FishTokApiClient.apiService.getActiveCalls()
        // Failed replies and missing bodies give an empty list, as thrown errors do, so they look
        // the same as having no calls.
        if (response.isSuccessful) response.body() ?: emptyList() else emptyList()
    } catch (error: Exception) {
        emptyList()
    }
}
