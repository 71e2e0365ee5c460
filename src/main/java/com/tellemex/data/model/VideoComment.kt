/*
 * Models a video comment; @Json maps snake_case keys such as video_id and created_at.
 */
package com.tellemex.data.model

import com.squareup.moshi.Json

/**
 * videoId, username and text have no defaults and must be supplied; userId defaults to 1.
 */
data class VideoComment(
    val id: Int = 0,
    @Json(name = "video_id") val videoId: Int,
    @Json(name = "user_id") val userId: Int = 1,
    val username: String,
    @Json(name = "user_avatar") val userAvatar: String = "",
    val text: String,
    @Json(name = "created_at") val createdAt: String = "Just now",
)
