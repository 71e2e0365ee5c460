/*
 * Direct message between two users, read from JSON by Moshi using snake_case keys.
 */
package com.tellemex.data.model

import com.squareup.moshi.Json

/**
 * Only isRead is a var, so a message's read state can change in place; createdAt defaults to the
 * text "Just now", and the listing fields stay null unless the payload supplies them.
 */
data class DirectMessage(
    val id: Int = 0,
    @Json(name = "conversation_id") val conversationId: String = "",
    @Json(name = "from_user_id") val fromUserId: Int,
    @Json(name = "from_username") val fromUsername: String,
    @Json(name = "from_avatar") val fromAvatar: String = "",
    @Json(name = "to_user_id") val toUserId: Int,
    @Json(name = "to_username") val toUsername: String,
    val message: String,
    @Json(name = "created_at") val createdAt: String = "Just now",
    @Json(name = "is_read") var isRead: Boolean = false,
    @Json(name = "listing_id") val listingId: Int? = null,
    @Json(name = "listing_title") val listingTitle: String? = null
)
