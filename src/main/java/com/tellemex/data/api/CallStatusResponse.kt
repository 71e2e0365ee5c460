/*
 * Call status reply; success is Any? so any JSON type is accepted.
 */
package com.tellemex.data.api

data class CallStatusResponse(
    val success: Any? = null,
    val status: String? = null,
    val error: String? = null
)
