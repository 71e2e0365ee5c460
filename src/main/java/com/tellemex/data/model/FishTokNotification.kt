/*
 * Notification record that needs only a title, message and type, since the other fields take
 * defaults.
 */
package com.tellemex.data.model

data class FishTokNotification(
    val id: Int = 0,
    val title: String,
    val message: String,
    val type: String,
    val relatedId: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
    var isRead: Boolean = false
)
