/*
 * Models a user profile; Moshi @Json annotations map the JSON keys display_name and cover_image.
 */
package com.tellemex.data.model

import com.squareup.moshi.Json

/**
 * Every parameter has a default, so UserProfile() builds an empty profile; only token is nullable.
 */
data class UserProfile(
    val id: Int = 0,
    val username: String = "",
    @Json(name = "display_name") val displayName: String = "",
    val email: String = "",
    val avatar: String = "",
    @Json(name = "cover_image") val coverImage: String = "",
    val bio: String = "",
    val followers: Int = 0,
    val following: Int = 0,
    val verified: Boolean = false,
    val role: String = "angler",
    val token: String? = null,
)
