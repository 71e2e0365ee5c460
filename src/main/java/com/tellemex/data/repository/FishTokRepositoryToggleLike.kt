package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.VideoPost

internal suspend fun FishTokRepository.toggleLike(video: VideoPost) {
    val success = try {
        val response = FishTokApiClient.apiService.likeVideo(videoId = video.id)
        response.isSuccessful && response.body()?.error.isNullOrBlank()
    } catch (e: Exception) {
        false
    }
    if (!success) return
    // Unliking never drops the count below zero, e.g. 0 likes stays 0.
    val updated = video.copy(likes = if (video.isLiked) (video.likes - 1).coerceAtLeast(0) else video.likes + 1, isLiked = !video.isLiked)
    videoDao.updateVideo(updated)
    // Local state changes only after the server accepted the like.
    updateStoredVideoId("liked_video_ids", video.id, updated.isLiked)
}
