package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile

suspend fun getOwnFollowUsers(showFollowers: Boolean): Result<List<UserProfile>> = try {
    if (showFollowers) {
        val response = FishTokApiClient.apiService.getFollowerUsers()
        if (response.isSuccessful) {
            // A successful reply without a list still gives an empty success, not a failure.
            Result.success((response.body()?.followers ?: emptyList()).map { it.toDomain() })
        } else {
            // An unsuccessful reply is still read for an error message, with fixed text as the
            // fallback.
            Result.failure(IllegalStateException(response.body()?.error ?: "Unable to load followers."))
        }
    } else {
        val response = FishTokApiClient.apiService.getFollowingUsers()
        if (response.isSuccessful) {
            Result.success((response.body()?.following ?: emptyList()).map { it.toDomain() })
        } else {
            Result.failure(IllegalStateException(response.body()?.error ?: "Unable to load following."))
        }
    }
} catch (error: Exception) {
    // Thrown errors, including any raised while mapping entries, become failures that carry the
    // original exception.
    Result.failure(error)
}
