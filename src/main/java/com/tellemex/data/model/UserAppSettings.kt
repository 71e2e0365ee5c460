/*
 * Per-user flags for messages, calls, sounds, bite alarms, notifications and privacy, all true by
 * default, plus a muted-user list that starts empty.
 */
package com.tellemex.data.model

data class UserAppSettings(
    val messagesEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val soundsEnabled: Boolean = true,
    val biteAlarmsEnabled: Boolean = true,
    val notificationsEnabled: Boolean = true,
    val requireFollowToMessage: Boolean = true,
    val showOnlineStatus: Boolean = true,
    val mutedUsers: List<String> = emptyList()
)
