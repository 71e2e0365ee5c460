/*
 * Following list reply; success is untyped, and following defaults to empty.
 */
package com.tellemex.data.api

data class FollowingResponse(
    val success: Any? = null,
    val following: List<UserDto> = emptyList(),
    val error: String? = null
)
