/*
 * One tide event as display strings; isPast defaults to false.
 */
package com.tellemex.data.model

data class TidePoint(val type: String, val time: String, val height: String, val isPast: Boolean = false)
