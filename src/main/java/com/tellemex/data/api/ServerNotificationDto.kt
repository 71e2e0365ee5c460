/*
 * Moshi model of one server notification, reading related_id and is_read from snake_case JSON
 * keys.
 */
package com.tellemex.data.api

import com.squareup.moshi.Json

data class ServerNotificationDto(
    val id: Int,
    val title: String,
    val message: String,
    val type: String,
    @Json(name = "related_id") val relatedId: Int? = null,
    val timestamp: Long = 0,
    @Json(name = "is_read") val isRead: Boolean = false
)
