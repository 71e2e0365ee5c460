/*
 * Stream-start reply; Moshi maps the JSON key stream_id to streamId.
 */
package com.tellemex.data.api

import com.squareup.moshi.Json

data class LiveStartResponse(
    val success: Any? = null,
    @Json(name = "stream_id") val streamId: Int? = null,
    val error: String? = null
)
