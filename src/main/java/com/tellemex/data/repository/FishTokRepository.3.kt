package com.tellemex.data.repository

import android.content.Context
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class FishTokRepository(
    private val videoDao: VideoDao,
    private val context: Context
) {
    private val prefs = context.getSharedPreferences("fishtok_prefs", Context.MODE_PRIVATE)

    // A. Authentication & Session
    private val _currentUser = MutableStateFlow<UserProfile?>(
        prefs.getString("user_username", null)?.let { username ->
            UserProfile(
                username = username,
                displayName = prefs.getString("user_display_name", username) ?: username,
                bio = prefs.getString("user_bio", null),
                followers = prefs.getInt("user_followers", 0),
                following = prefs.getInt("user_following", 0),
                fishTokotos = prefs.getInt("user_fish_tokotos", 0)
            )
        }
    )

    // Followed anglers are stored as normalized usernames.
    private val _followedUsers = MutableStateFlow<Set<String>>(
        prefs.getStringSet("followed_anglers", emptySet()) ?: emptySet()
    )

    // C. Server-side sync: fetch videos from the API, with a direct fallback
    suspend fun refreshVideos() {
        withContext(Dispatchers.IO) {
            try {
                // Followed users are refreshed first because applyPersonalVideoStates reads them
                // to set isFollowing.
                refreshFollowedUsers()
                refreshSavedAndLikedIds()

                // Attempt 1: the API's video list
                val response = FishTokApiClient.apiService.getVideos("list", 50)
                if (response.isSuccessful) {
                    // Server rows carry no trusted personal flags; liked, saved and following are
                    // overwritten from local storage before insert.
                    val apiVideos = applyPersonalVideoStates(response.body()?.list.orEmpty())
                    // The table is cleared only after a successful response, so a failed request
                    // keeps the cached videos.
                    videoDao.clearAllVideos()
                    videoDao.insertVideos(apiVideos)
                    android.util.Log.i("FishTokRepo", "Reconciled ${apiVideos.size} videos from reelsite.example")
                    return@withContext
                }

                // Attempt 2: direct fallback when the API response is unsuccessful
                val directVideos = FishTokApiClient.fetchVideosDirect()
                // An empty fallback result is treated as a failure and leaves the existing cache
                // in place.
                if (directVideos.isNotEmpty()) {
                    videoDao.clearAllVideos()
                    videoDao.insertVideos(applyPersonalVideoStates(directVideos))
                    android.util.Log.i("FishTokRepo", "Reconciled ${directVideos.size} videos from fallback endpoint")
                }
            } catch (e: Exception) {
                android.util.Log.d("FishTokRepo", "Fallback to local cache for videos: ${e.message}")
            }
        }
    }

    // D. Unified Custom Relational Actions (Like, Save, Follow)

    suspend fun toggleLike(video: VideoPost) {
        withContext(Dispatchers.IO) {
            val success = if (_currentUser.value == null) {
                true // Guest user works fully locally
            } else {
                // Attempt to resolve contribution ID if valid, else send 0
                val contributionId = if (video.id > 2000000000) video.id - 2000000000 else 0
                try {
                    val res = FishTokApiClient.apiService.interactVideo(
                        action = "like",
                        id = contributionId
                    )
                    res.isSuccessful
                } catch (e: Exception) {
                    android.util.Log.d("FishTokRepo", "Toggle like network pending sync: ${e.message}")
                    // A thrown request counts as success, so the like flips locally; only a
                    // non-successful response keeps the old state.
                    true
                }
            }

            if (success) {
                // The stored id set is updated before the row, so the next refresh re-applies the
                // same liked state to the fresh API rows.
                updateStoredVideoId("liked_video_ids", video.id, !video.isLiked)
                videoDao.updateVideo(video.copy(isLiked = !video.isLiked, watchTimeWarning = null))
            } else {
                // The like state is left unchanged here; only the warning text is set on the row.
                videoDao.updateVideo(video.copy(
                    watchTimeWarning = "Exposure sync paused due to network issue. We'll retry automatically."
                ))
            }
        }
    }

    suspend fun toggleSave(video: VideoPost) {
        withContext(Dispatchers.IO) {
            val success = if (_currentUser.value == null) {
                true // Guest user works fully locally
            } else {
                val contributionId = if (video.id > 2000000000) video.id - 2000000000 else 0
                try {
                    val res = FishTokApiClient.apiService.interactVideo(
                        action = "save",
                        id = contributionId
                    )
                    res.isSuccessful
                } catch (e: Exception) {
                    android.util.Log.d("FishTokRepo", "Toggle save network pending sync: ${e.message}")
                    true
                }
            }

            // Unlike toggleLike, a non-successful save response leaves the row untouched with no
            // warning.
            if (success) {
                updateStoredVideoId("saved_video_ids", video.id, !video.isSaved)
                videoDao.updateVideo(video.copy(isSaved = !video.isSaved, watchTimeWarning = null))
            }
        }
    }

    /**
     * Ids are stored as strings because SharedPreferences only holds string sets; unparsable
     * entries are dropped.
     */
    private fun storedVideoIds(key: String): Set<Int> =
        prefs.getStringSet(key, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            .orEmpty()

    private fun updateStoredVideoId(key: String, videoId: Int, present: Boolean) {
        val updated = storedVideoIds(key).toMutableSet()
        if (present) updated.add(videoId) else updated.remove(videoId)
        // A new set is written each time rather than mutating the one returned by getStringSet.
        prefs.edit().putStringSet(key, updated.map(Int::toString).toSet()).apply()
    }

    private fun applyPersonalVideoStates(videos: List<VideoPost>): List<VideoPost> {
        val savedIds = storedVideoIds("saved_video_ids")
        val likedIds = storedVideoIds("liked_video_ids")
        val followedIds = _followedUsers.value

        return videos.map { video ->
            video.copy(
                isLiked = video.id in likedIds,
                isSaved = video.id in savedIds,
                isFollowing = video.username.trim().lowercase().removePrefix("@") in followedIds
            )
        }
    }

    private suspend fun refreshFollowedUsers() {
        // Guests have no server follow list, so the persisted set is kept as is.
        if (_currentUser.value == null) return
        try {
            val response = FishTokApiClient.apiService.getFollowingUsers()
            if (response.isSuccessful) {
                val usernames = response.body()?.following.orEmpty()
                    .mapNotNull { it.username?.trim()?.lowercase()?.removePrefix("@") }
                    .toSet()
                // On a successful response an empty list replaces the stored set, clearing all
                // follows.
                _followedUsers.value = usernames
                prefs.edit().putStringSet("followed_anglers", usernames).apply()
            }
        } catch (_: Exception) {
            // Keep the last known followed users.
        }
    }

    suspend fun getOwnFollowUsers(showFollowers: Boolean): Result<List<UserProfile>> =
        withContext(Dispatchers.IO) {
        try {
            val response = if (showFollowers) FishTokApiClient.apiService.getFollowerUsers()
            else FishTokApiClient.apiService.getFollowingUsers()
            if (!response.isSuccessful) return@withContext Result.failure(Exception("Could not load connections."))
            val body = response.body()
            val users = if (showFollowers) body?.followers.orEmpty() else body?.following.orEmpty()
            // The following list in the same body decides isFollowing, even when the followers
            // list is shown.
            val followingUsernames = body?.following.orEmpty()
                .mapNotNull { it.username?.trim()?.lowercase()?.removePrefix("@") }
                .toSet()
            Result.success(users.map {
                // A missing username throws here and is reported as the reconnect failure by the
                // catch below.
                val username = it.username!!
                // Unlike the followed set, this name is not trimmed, so surrounding spaces prevent
                // a match.
                val normalized = username.lowercase().removePrefix("@")
                UserProfile(
                    username = username,
                    displayName = it.name ?: username,
                    avatarUrl = it.avatarUrl,
                    isFollowing = normalized in followingUsernames
                )
            })
        } catch (_: Exception) { Result.failure(Exception("Reconnect to load connections.")) }
    }

}
