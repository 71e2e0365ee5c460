/*
 * Groups a station's identity, next-tide strings, today's TidePoint list and a fishing tip.
 */
package com.tellemex.data.model

data class TideStation(
    val id: Int, val locationName: String, val region: String,
    val nextTideType: String, val nextTideTime: String, val nextTideHeight: String,
    val todayTides: List<TidePoint>, val fishingTip: String
)
