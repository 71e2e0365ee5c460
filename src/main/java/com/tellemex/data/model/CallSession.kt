/*
 * Call record exchanged as JSON, with Moshi mapping the snake_case keys; a new call is audio-only
 * and ringing unless told otherwise.
 */
package com.tellemex.data.model

import com.squareup.moshi.Json

data class CallSession(
  @Json(name = "call_id") val callId: String,
  @Json(name = "from_user") val fromUser: String,
  @Json(name = "to_user") val toUser: String,
  @Json(name = "is_video") val isVideo: Boolean = false,
  val status: String = "ringing",
  @Json(name = "room_url") val roomUrl: String = ""
)
