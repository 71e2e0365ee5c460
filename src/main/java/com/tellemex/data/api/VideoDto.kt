package com.tellemex.data.api

import com.tellemex.data.model.VideoPost
import com.squareup.moshi.Json

data class VideoDto(
    val id: Any? = null,
    @Json(name = "user_id") val userId: Any? = null,
    val username: String? = null,
    @Json(name = "user_avatar") val userAvatar: String? = null,
    @Json(name = "user_verified") val userVerified: Any? = null,
    val user: UserInVideoDto? = null,
    val title: String? = null,
    val description: String? = null,
    @Json(name = "fish_type") val fishType: String? = null,
    @Json(name = "fishType") val altFishType: String? = null,
    val location: String? = null,
    val tags: Any? = null, // Could be string or list
    @Json(name = "video_url") val videoUrl: String? = null,
    @Json(name = "videoUrl") val altVideoUrl: String? = null,
    val thumbnail: String? = null,
    val views: Any? = null,
    val likes: Any? = null,
    @Json(name = "comments_count") val commentsCount: Any? = null,
    @Json(name = "comment_count") val altCommentsCount: Any? = null,
    @Json(name = "is_live") val isLive: Any? = null,
    @Json(name = "created_at") val createdAt: String? = null
) {
    fun toDomain(): VideoPost {
        // Number ids are truncated, so 42.9 becomes 42. An unparseable string such as "abc"
        // becomes 1. A missing id falls back to the clock in milliseconds mod 100000, which gives
        // a value from 0 to 99999.
        val realId = when (id) {
            is Number -> id.toInt()
            is String -> id.toIntOrNull() ?: 1
            else -> (System.currentTimeMillis() % 100000).toInt()
        }

        // The top-level user_id wins over user.id whenever it is non-null, even when it does not
        // parse. In that case it falls to 1.
        val rawUserId = userId ?: user?.id
        val parsedUserId = when (rawUserId) {
            is Number -> rawUserId.toInt()
            is String -> rawUserId.toIntOrNull() ?: 1
            else -> 1
        }

        // The nested user's name is preferred over the top-level one, and a blank name counts as
        // absent.
        val realUsername = when {
            user?.username != null && user.username.isNotBlank() -> user.username
            username != null && username.isNotBlank() -> username
            else -> "angler_uk"
        }

        val rawAvatar = when {
            user?.avatar != null && user.avatar.isNotBlank() -> user.avatar
            userAvatar != null && userAvatar.isNotBlank() -> userAvatar
            else -> ""
        }
        // The username is passed along with the avatar, and an empty rawAvatar is still resolved.
        val resAvatar = FishTokUrlHelper.resolveAvatar(rawAvatar, realUsername)

        val rawVerified = user?.verified ?: userVerified
        // A Number is true only when it equals 1, so 2 gives false. A String is true only for
        // "true" in any case or "1", so "yes" gives false.
        val parsedVerified = when (rawVerified) {
            is Boolean -> rawVerified
            is Number -> rawVerified.toInt() == 1
            is String -> rawVerified.equals("true", ignoreCase = true) || rawVerified == "1"
            else -> false
        }

        val realTitle = title?.takeIf { it.isNotBlank() } ?: "FishTok UK Catch"
        val realDescription = description ?: ""
        // This fish type also feeds the default tags built below.
        val realFish = fishType?.takeIf { it.isNotBlank() } ?: altFishType?.takeIf { it.isNotBlank() } ?: "Bass"
        val realLoc = location?.takeIf { it.isNotBlank() } ?: "United Kingdom"

        // Video falls back to the alternate URL, then the thumbnail
        val rawVid = videoUrl?.takeIf { it.isNotBlank() }
            ?: altVideoUrl?.takeIf { it.isNotBlank() }
            ?: thumbnail?.takeIf { it.isNotBlank() }
            ?: ""
        val resVideoUrl = FishTokUrlHelper.resolveMediaUrl(rawVid)
        // The thumbnail falls back to the chosen video source. If neither exists, both URLs are
        // resolved from "".
        val resThumbnail = FishTokUrlHelper.resolveMediaUrl(thumbnail?.takeIf { it.isNotBlank() } ?: rawVid)

        // A Double 12.5 truncates to 12, but the string "12.5" fails toIntOrNull and gives 0.
        val realViews = when (views) {
            is Number -> views.toInt()
            is String -> views.toIntOrNull() ?: 0
            else -> 0
        }

        val realLikes = when (likes) {
            is Number -> likes.toInt()
            is String -> likes.toIntOrNull() ?: 0
            else -> 0
        }

        // comments_count is used whenever it is non-null, even if it then parses to 0.
        val rawCommentsCount = commentsCount ?: altCommentsCount
        val realComments = when (rawCommentsCount) {
            is Number -> rawCommentsCount.toInt()
            is String -> rawCommentsCount.toIntOrNull() ?: 0
            else -> 0
        }

        val parsedIsLive = when (isLive) {
            is Boolean -> isLive
            is Number -> isLive.toInt() == 1
            is String -> isLive.equals("true", ignoreCase = true) || isLive == "1"
            else -> false
        }

        // The string "a, ,b" yields ["a","b"]. Null list items are dropped, but empty list strings
        // are kept.
        val parsedTags = when (tags) {
            is List<*> -> tags.mapNotNull { it?.toString() }
            is String -> tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }.let { t ->
            if (t.isEmpty()) {
                // Empty tags get defaults built from the fish type, e.g. ["#Bass", "#TelleMex"].
                listOf("#$realFish", "#TelleMex")
            } else {
                t
            }
        }

        // A null createdAt becomes "Recently", while a blank string passes through unchanged.
        return VideoPost(
            id = realId,
            userId = parsedUserId,
            username = realUsername,
            userAvatar = resAvatar,
            userVerified = parsedVerified,
            title = realTitle,
            description = realDescription,
            fishType = realFish,
            location = realLoc,
            tags = parsedTags,
            videoUrl = resVideoUrl,
            thumbnail = resThumbnail,
            views = realViews,
            likes = realLikes,
            commentsCount = realComments,
            isLive = parsedIsLive,
            createdAt = createdAt ?: "Recently"
        )
    }
}
