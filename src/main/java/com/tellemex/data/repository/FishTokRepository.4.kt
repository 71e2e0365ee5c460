package com.tellemex.data.repository

import android.content.SharedPreferences
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.CommentDao
import com.tellemex.data.local.CommentEntity
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class FishTokRepository(
    private val prefs: SharedPreferences,
    private val commentDao: CommentDao
) {

    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    companion object {
        private const val PREF_SAVED_VIDEOS = "saved_video_ids"
        private const val PREF_LIKED_VIDEOS = "liked_video_ids"
    }

    // Mirrors the server-side saved and liked video ids into the local preferences.
    private suspend fun refreshSavedAndLikedIds() {
        // Without a signed-in user nothing is fetched and the stored id sets stay as they are.
        _currentUser.value ?: return
        try {
            val service = FishTokApiClient.apiService
            val savedResponse = service.getSavedVideoIds()
            if (savedResponse.isSuccessful) {
                // A successful response with no body replaces the stored set with an empty one,
                // clearing every saved id; a failed response keeps the old set.
                prefs.edit().putStringSet(
                    PREF_SAVED_VIDEOS,
                    (savedResponse.body()?.videoIds ?: emptyList()).map { it.toString() }.toSet()
                ).apply()
            }
            // Nested so a failed liked-ids request leaves the saved ids already written; a throw
            // in the saved request skips both.
            try {
                val likedResponse = service.getLikedVideoIds()
                if (likedResponse.isSuccessful) {
                    prefs.edit().putStringSet(
                        PREF_LIKED_VIDEOS,
                        (likedResponse.body()?.videoIds ?: emptyList()).map { it.toString() }.toSet()
                    ).apply()
                }
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Errors are dropped, so the caller cannot tell whether the follow state changed.
     */
    suspend fun toggleFollow(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        try {
            FishTokApiClient.apiService.toggleFollow(video.userId)
        } catch (_: Exception) {
        }
    }

    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> =
        commentDao.getCommentsForVideo(videoId)

    suspend fun refreshCommentsForVideo(videoId: Int): Unit = withContext(Dispatchers.IO) {
        try {
            val apiService = FishTokApiClient.apiService
            // Each server comment is inserted into the local store, which the comment flow reads
            // from. A failure partway leaves the comments inserted before it in place.
            apiService.getComments(videoId).forEach { payload ->
                commentDao.insertComment(
                    CommentEntity(
                        commentId = payload.commentId,
                        videoId = payload.videoId.toInt(),
                        author = payload.authorName,
                        date = payload.date,
                        likes = payload.likes.toInt(),
                        text = payload.text
                    )
                )
            }
        } catch (_: Exception) {
        }
    }

    suspend fun addComment(
        videoId: Int,
        text: String,
        user: UserProfile
    ): Unit = withContext(Dispatchers.IO) {
        // Built before the request so the same comment can be stored locally if sending it fails.
        val comment = com.tellemex.data.model.GuestActions.publishComment(
            videoId = videoId,
            authorName = user.displayName,
            text = text
        )
        try {
            FishTokApiClient.apiService.addComment(videoId, comment)
            refreshCommentsForVideo(videoId)
        } catch (_: Exception) {
            // Offline fallback: the comment built before the network call is stored locally as-is,
            // so it still appears in the comments flow. A failure inside refreshCommentsForVideo
            // is swallowed there and does not reach this branch.
            commentDao.insertComment(
                CommentEntity(
                    commentId = comment.commentId,
                    videoId = comment.videoId.toInt(),
                    author = comment.authorName,
                    date = comment.date,
                    likes = comment.likes.toInt(),
                    text = comment.text
                )
            )
        }
    }

}
