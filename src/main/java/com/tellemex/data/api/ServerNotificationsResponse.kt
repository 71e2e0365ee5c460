/*
 * Reply wrapper holding a notification list, an untyped success value and an optional error.
 */
package com.tellemex.data.api

data class ServerNotificationsResponse(
    val success: Any? = null,
    val notifications: List<ServerNotificationDto> = emptyList(),
    val error: String? = null
)
