/*
 * Plain value type describing one selectable audio track.
 */
package com.tellemex.data.model

data class AudioTrackChoice(
    val id: String,
    val title: String,
    val artist: String,
    val duration: String,
    val soundType: String
)
