/*
 * Moshi model for an online-users reply, mapping the online_users key to users.
 */
package com.tellemex.data.api

import com.squareup.moshi.Json

data class OnlineUsersResponse(
    val success: Any? = null,
    @Json(name = "online_users") val users: List<UserDto> = emptyList(),
    val error: String? = null
)
