/*
 * Holds an upload reply with an optional success value, video_url and error text.
 */
package com.tellemex.data.api

import com.squareup.moshi.Json

data class VideoUploadResponse(
    val success: Any? = null,
    @Json(name = "video_url") val videoUrl: String? = null,
    val error: String? = null,
)
