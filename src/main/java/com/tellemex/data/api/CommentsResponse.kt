/*
 * Holds a comments reply with untyped success, an empty comment list by default, and nullable
 * error text.
 */
package com.tellemex.data.api

import com.tellemex.data.model.VideoComment

data class CommentsResponse(
    val success: Any? = null,
    val comments: List<VideoComment> = emptyList(),
    val error: String? = null
)
