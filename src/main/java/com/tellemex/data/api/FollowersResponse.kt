/*
 * Followers list reply; success is untyped, and followers defaults to empty.
 */
package com.tellemex.data.api

data class FollowersResponse(
    val success: Any? = null,
    val followers: List<UserDto> = emptyList(),
    val error: String? = null
)
