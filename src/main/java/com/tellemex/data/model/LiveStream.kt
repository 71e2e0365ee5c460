package com.tellemex.data.model

import com.squareup.moshi.Json

// --- Live Streams ---
data class LiveStream(
    val id: Int,

    @Json(name = "user_id")
    val userId: Int,

    val username: String,

    @Json(name = "user_avatar")
    val userAvatar: String = "",

    val title: String,
    val location: String,

    @Json(name = "fish_target")
    val fishTarget: String = "Carp",

    @Json(name = "viewer_count")
    val viewerCount: Int = 0,

    @Json(name = "stream_url")
    val streamUrl: String = "",

    val thumbnail: String = "",

    @Json(name = "started_at")
    val startedAt: String = "Just now"
)
