/*
 * Carries a messages reply: its message list, the unread count read from the "unread_count" key,
 * and optional error text.
 */
package com.tellemex.data.api

import com.tellemex.data.model.DirectMessage
import com.squareup.moshi.Json

data class MessagesResponse(
    val success: Any? = null,
    val messages: List<DirectMessage> = emptyList(),
    @Json(name = "unread_count") val unreadCount: Int = 0,
    val error: String? = null,
)
