/*
 * Request body to start a call; is_video is sent as an Int, not a Boolean.
 */
package com.tellemex.data.api

import com.squareup.moshi.Json

data class CallInitiateRequest(
    @Json(name = "to_user") val toUser: String,
    @Json(name = "is_video") val isVideo: Int
)
