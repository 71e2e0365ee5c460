/*
 * Bundles overlay text with its font style, color value and position, each with a default.
 */
package com.tellemex.data.model

data class TextOverlayConfig(
    val text: String = "",
    val fontStyle: String = "Angler Bold",
    val colorHex: Long = 0xFF64FFDAL,
    val position: String = "BOTTOM"
)
