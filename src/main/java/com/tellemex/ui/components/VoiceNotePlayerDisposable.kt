/*
 * Cleanup for a voice-note player effect: on dispose it stops observing the lifecycle, releases
 * and clears the shared MediaPlayer, and deletes the downloaded audio file.
 */
package com.tellemex.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File

internal class VoiceNotePlayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val file: File,
    private val player: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        player.value?.release()
        player.value = null
        file.delete()
    }
}
