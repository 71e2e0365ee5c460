/*
 * Holds a reply listing video ids, read from the JSON key video_ids.
 */
package com.tellemex.data.api

import com.squareup.moshi.Json

data class VideoIdsResponse(
    val success: Any? = null,
    @Json(name = "video_ids") val videoIds: List<Int> = emptyList(),
    val error: String? = null,
)
