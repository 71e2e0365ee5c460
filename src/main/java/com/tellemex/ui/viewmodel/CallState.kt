/*
 * Immutable snapshot of a voice or video call; its defaults assume speaker on, front camera and a
 * fixed quality label.
 */
package com.tellemex.ui.viewmodel

data class CallState(
    val otherUsername: String,
    val otherAvatar: String,
    val isVideo: Boolean,
    val durationSeconds: Int,
    val isMuted: Boolean,
    val isCameraOn: Boolean,
    val isConnecting: Boolean,
    val callId: String? = null,
    val isSpeakerOn: Boolean = true,
    val isFrontCamera: Boolean = true,
    val networkQuality: String = "HD (1080p)",
)
