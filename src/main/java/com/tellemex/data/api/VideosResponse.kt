/*
 * Holds a videos reply whose posts may arrive under videos or data, with an untyped total.
 */
package com.tellemex.data.api

import com.tellemex.data.model.VideoPost

data class VideosResponse(
    val success: Any? = null,
    val status: String? = null,
    val videos: List<VideoDto>? = null,
    val data: List<VideoDto>? = null,
    val total: Any? = null,
    val error: String? = null,
) {
    /**
     * Takes videos first, then data, else an empty list, and maps each entry to a post on every
     * read.
     */
    val list: List<VideoPost>
        get() = (videos ?: data ?: emptyList()).map { it.toDomain() }
}
