/*
 * Renders one feed page's video: a looping VideoView when the page is active and has a non-blank
 * URL, a cropped thumbnail otherwise, and a play icon on top whenever isPlaying is false. The
 * caller owns the play state. The view only starts or pauses to match isPlaying, and taps are
 * reported through onTogglePlay. The prepared MediaPlayer is held in state keyed on videoUrl, so
 * the mute effect can set its volume once it exists. Releasing the view clears it again.
 */
package com.tellemex.ui.components

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokTextPrimary

/**
 * The feed's video surface. Only the active page holds a VideoView (looping, silent when
 * isMutedGlobal); other pages show the thumbnail. A tap toggles play; the tap is only observed, not
 * consumed, so the card's own double-tap still sees it.
 */
@Composable
fun FishTokVideoPlayer(
    videoUrl: String,
    thumbnailUrl: String,
    isActive: Boolean,
    isMutedGlobal: Boolean,
    isPlaying: Boolean,
    onTogglePlay: () -> Unit,
    modifier: Modifier = Modifier
) {
    // pointerInput(Unit) never restarts, so it reads this updated state to call the latest
    // onTogglePlay rather than the one captured in the first composition.
    val currentOnTogglePlay by rememberUpdatedState(onTogglePlay)
    // Set once the VideoView has prepared its media, so volume changes can reach it.
    val mediaPlayer = remember(videoUrl) { mutableStateOf<MediaPlayer?>(null) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the down be seen even if another detector
                    // already consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    // Only a finished tap toggles. waitForUpOrCancellation returns null when the
                    // gesture is cancelled, for example when the pointer leaves the box or the up
                    // is consumed, and then nothing happens.
                    if (waitForUpOrCancellation() != null) currentOnTogglePlay()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // key(videoUrl) makes a new URL dispose the old AndroidView, which runs onRelease and
        // stops playback, and build a fresh VideoView instead of reusing one bound to the old URI.
        // Turning inactive removes the view the same way.
        if (isActive && videoUrl.isNotBlank()) key(videoUrl) {
            AndroidView(
                factory = { context ->
                    VideoView(context).apply {
                        // Looping can only be set here, because the MediaPlayer exists only after
                        // preparation.
                        setOnPreparedListener { player ->
                            player.isLooping = true
                            // Publishing the player changes the LaunchedEffect key below, so the
                            // current mute state is applied as soon as the media is ready.
                            mediaPlayer.value = player
                        }
                        setVideoURI(Uri.parse(videoUrl))
                    }
                },
                update = { view -> if (isPlaying) view.start() else view.pause() },
                onRelease = { view ->
                    mediaPlayer.value = null
                    view.stopPlayback()
                },
                modifier = Modifier.fillMaxSize()
            )
        } else if (thumbnailUrl.isNotBlank()) {
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Runs when the player first appears and on every mute change. Before preparation the
        // value is null and the ?. call does nothing. For example, isMutedGlobal true gives
        // setVolume(0f, 0f), and false gives setVolume(1f, 1f).
        LaunchedEffect(mediaPlayer.value, isMutedGlobal) {
            val volume = if (isMutedGlobal) 0f else 1f
            mediaPlayer.value?.setVolume(volume, volume)
        }

        // The icon overlays the video or the thumbnail alike, so inactive pages also show it while
        // isPlaying is false.
        if (!isPlaying) {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "Play",
                tint = FishTokTextPrimary,
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.35f))
            )
        }
    }
}
