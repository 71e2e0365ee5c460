package com.tellemex.data.model

/**
 * tintHex is held as a Long, so an ARGB value with a high alpha byte stays positive.
 */
data class VideoEffectPreset(
    val id: String,
    val name: String,
    val icon: String,
    val description: String,
    /** Tint colour as a hex value */
    val tintHex: Long,
)
