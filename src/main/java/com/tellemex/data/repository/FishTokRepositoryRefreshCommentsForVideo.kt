package com.tellemex.data.repository

import com.tellemex.data.api.FishTokApiClient

internal suspend fun FishTokRepository.refreshCommentsForVideo(videoId: Int) {
    try {
        val response = FishTokApiClient.apiService.getComments(videoId = videoId)
        if (response.isSuccessful) {
            // Comments are cleared only after a successful response, so a failed request keeps the
            // cached ones.
            commentDao.clearCommentsForVideo(videoId)
            commentDao.insertComments(response.body()?.comments ?: emptyList())
            return
        }
    } catch (e: Exception) {
        // Fall back to the direct endpoint
    }
    val fallbackComments = FishTokApiClient.fetchCommentsDirect(videoId)
    // An empty fallback result leaves the cached comments untouched rather than wiping them.
    if (fallbackComments.isNotEmpty()) {
        commentDao.clearCommentsForVideo(videoId)
        commentDao.insertComments(fallbackComments)
    }
}
