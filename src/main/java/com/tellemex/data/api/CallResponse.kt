/*
 * Reply to a call request. Because success is Any?, Moshi keeps whatever JSON type arrives:
 * boolean, number or string.
 */
package com.tellemex.data.api

import com.tellemex.data.model.CallSession
import com.squareup.moshi.Json

data class CallResponse(
    val success: Any? = null,
    val session: CallSession? = null,
    @Json(name = "call_id") val callId: String? = null,
    @Json(name = "room_url") val roomUrl: String? = null,
    val status: String? = null,
    val error: String? = null
)
