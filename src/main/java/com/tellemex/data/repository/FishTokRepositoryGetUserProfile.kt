package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile

/**
 * Returns the server profile when the call succeeds, else the cached row for this username, which
 * may be null.
 */
internal suspend fun FishTokRepository.getUserProfile(username: String): UserProfile? {
    try {
        val response = FishTokApiClient.apiService.getUserProfile(action = "profile", username = username)
        if (response.isSuccessful) {
            response.body()?.user?.toDomain()?.let { profile ->
                userDao.insertUser(profile.copy()) // Update local cache
                // Returns the fresh profile; the cache lookup below is reached only when the
                // request fails, throws or has no user.
                return profile
            }
        }
    } catch (e: Exception) {
        // Fallback to local cache
    }
    return userDao.getUserByUsername(username)
}
