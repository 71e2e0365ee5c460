/*
 * Logs in through the API client, stores the session and profile, then refreshes each cached feed
 * before returning the profile.
 */
package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile

internal suspend fun FishTokRepository.login(identifier: String, pass: String): Result<UserProfile> {
    return try {
        val profile = FishTokApiClient.loginDirect(identifier, pass)
            ?: return Result.failure(Exception("Login failed. Check your details, or wait 5 minutes if you recently retried."))
        persistUserSession(profile, profile.token)
        userDao.insertUser(profile) // Cache user profile
        refreshVideos()
        fetchTopCreators()
        refreshMarketplace()
        refreshMessages()
        refreshLakes()
        fetchLiveStreams()
        Result.success(profile)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
