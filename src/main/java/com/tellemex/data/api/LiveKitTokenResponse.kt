/*
 * LiveKit connection reply carrying the server url, room, access token, or error.
 */
package com.tellemex.data.api

data class LiveKitTokenResponse(
    val success: Any? = null,
    val url: String? = null,
    val room: String? = null,
    val token: String? = null,
    val error: String? = null
)
