package com.tellemex.data.api

import com.squareup.moshi.Json

/** Nested user object inside video objects. */
data class UserInVideoDto(
    val id: Any? = null,
    val username: String? = null,
    @Json(name = "display_name") val displayName: String? = null,
    val avatar: String? = null,
    val verified: Any? = null
)
