/*
 * Shared reply for simple actions; following carries a follow-toggle result.
 */
package com.tellemex.data.api

data class GenericApiResponse(
    val success: Any? = null,
    val status: String? = null,
    val message: String? = null,
    val following: Boolean? = null,
    val error: String? = null
)
