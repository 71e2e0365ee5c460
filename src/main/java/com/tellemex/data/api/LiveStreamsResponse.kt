/*
 * Live streams list reply; streams defaults to empty when absent.
 */
package com.tellemex.data.api

import com.tellemex.data.model.LiveStream

data class LiveStreamsResponse(
    val success: Any? = null,
    val streams: List<LiveStream> = emptyList()
)
