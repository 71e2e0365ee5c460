package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.VideoPost

internal suspend fun FishTokRepository.toggleFollow(video: VideoPost) {
    // Ignores non-positive user ids and the signed-in user's own videos.
    if (video.userId <= 0 || _currentUser.value?.let { video.userId == it.id } == true) return
    val response = try { FishTokApiClient.apiService.toggleFollowUser(userId = video.userId) } catch (e: Exception) { null }
    val success = response != null && response.isSuccessful && response.body()?.error.isNullOrBlank()
    if (!success) return
    // Prefers the server's follow state; without it, flips the locally stored state for this
    // username.
    val nextFollowing = response?.body()?.following ?: !isUserFollowed(video.username)
    toggleFollowUser(video.username, nextFollowing)
    refreshCurrentUserProfile()
}
