/*
 * Looks up a call's status text; a failed reply, missing body or thrown error all give null.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient

suspend fun getCallStatus(callId: String): String? = try {
    FishTokApiClient.apiService.getCallStatus(callId).let { response ->
        if (response.isSuccessful) response.body()?.status else null
    }
} catch (error: Exception) {
    null
}
