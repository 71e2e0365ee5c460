/*
 * Value type for a badge, with its colour stored as a Long.
 */
package com.tellemex.data.model

data class CatchBadge(
    val id: String,
    val label: String,
    val icon: String,
    val colorHex: Long
)
