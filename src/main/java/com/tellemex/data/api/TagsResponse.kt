/*
 * Reply wrapper carrying an untyped success value and a list of tags.
 */
package com.tellemex.data.api

data class TagsResponse(
    val success: Any? = null,
    val tags: List<TagItem> = emptyList()
)
