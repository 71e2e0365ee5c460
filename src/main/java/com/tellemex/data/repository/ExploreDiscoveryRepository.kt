package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient

/**
 * Follow actions by user id, for anglers opened from profiles and the discover lists.
 */
object ExploreDiscoveryRepository {

    /**
     * Returns the follow state after the toggle, or null when the server did not accept it; the
     * repository's follow set is updated under the user's name.
     */
    suspend fun toggleFollow(userId: Int, repository: FishTokRepository): Boolean? {
        val response = try { FishTokApiClient.apiService.toggleFollowUser(userId = userId) } catch (e: Exception) { null }
        // A successful response whose body carries a non-blank error still counts as refused.
        if (response == null || !response.isSuccessful || !response.body()?.error.isNullOrBlank()) return null
        // The name comes from the local users table first, then from the server profile. If
        // neither gives one, the server's state is returned and the follow set is left unchanged.
        val username = repository.userDao.getUserById(userId)?.username
            ?: try { FishTokApiClient.apiService.getUserProfile(id = userId).body()?.user?.username } catch (e: Exception) { null }
            ?: return response.body()?.following
        return repository.toggleFollowUser(username, response.body()?.following)
    }
}
