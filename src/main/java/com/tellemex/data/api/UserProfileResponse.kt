package com.tellemex.data.api

/** Raw user-profile response DTO. */
data class UserProfileResponse(
    val success: Any? = null,
    val user: UserDto? = null,
    val videos: List<VideoDto>? = null,
    val error: String? = null
)
