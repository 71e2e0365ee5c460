/*
 * Sends a chat message by first trying a direct call and, only if that returns false, posting a
 * field map through the API service. Any exception from either path is logged and swallowed, so
 * callers never see a failure.
 */
package com.tellemex.data.repository

import android.util.Log

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile

internal suspend fun sendMessage(
    fromUser: UserProfile,
    toUserId: Int,
    toUsername: String,
    text: String,
    listingId: Int?,
    listingTitle: String?
) {
    try {
        if (FishTokApiClient.sendMessageDirect(fromUser.id, toUserId, text, listingId, listingTitle)) return
        // Null listing fields are replaced with 0 and a blank title, so the map holds no null
        // values.
        val payload = mapOf("from_user_id" to fromUser.id, "from_username" to fromUser.username, "to_user_id" to toUserId, "to_username" to toUsername, "message" to text, "listing_id" to (listingId ?: 0), "listing_title" to (listingTitle ?: ""))
        FishTokApiClient.apiService.sendMessage(payload)
    } catch (e: Exception) { Log.d("FishTokRepo", "Server message sync: ${e.message}") }
}
