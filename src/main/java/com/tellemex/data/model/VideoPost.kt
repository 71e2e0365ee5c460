/*
 * Holds one video post decoded with Moshi, mapping snake_case JSON keys to properties through
 * @Json names, with Kotlin defaults for omitted fields.
 */
package com.tellemex.data.model

import com.squareup.moshi.Json

/**
 * The var fields can change in place, and since every constructor property feeds equals and
 * hashCode, such a change also changes the post's equality and hash.
 */
data class VideoPost(
    val id: Int,
    @Json(name = "user_id") val userId: Int = 1,
    val username: String = "angler_pro",
    @Json(name = "user_avatar") val userAvatar: String = "",
    @Json(name = "user_verified") val userVerified: Boolean = false,
    val title: String,
    val description: String = "",
    @Json(name = "fish_type") val fishType: String = "Bass",
    val location: String = "East Sussex, UK",
    val tags: List<String> = emptyList(),
    @Json(name = "video_url") val videoUrl: String = "",
    val thumbnail: String = "",
    val views: Int = 0,
    var likes: Int = 0,
    @Json(name = "comments_count") var commentsCount: Int = 0,
    @Json(name = "is_live") val isLive: Boolean = false,
    @Json(name = "created_at") val createdAt: String = "Just now",
    var isLiked: Boolean = false,
    var isSaved: Boolean = false,
    var isFollowing: Boolean = false
)
