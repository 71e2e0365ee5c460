/*
 * Downloads a voice note into a file on the first call, builds and prepares a MediaPlayer from it,
 * and starts playback only while the lifecycle is at least STARTED. The player lives in shared
 * state, so later calls skip the download and just start it again. An ordinary exception releases
 * the player, deletes the file and stores its message, and loading is cleared on every exit.
 */
package com.tellemex.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.tellemex.data.api.MessengerApi
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException

internal suspend fun loadAndPlayVoice(
    id: String,
    file: File,
    lifecycle: Lifecycle,
    player: MutableState<MediaPlayer?>,
    playing: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // A non-null player means the file is already downloaded and prepared, so only the start
        // step below runs.
        if (player.value == null) {
            MessengerApi.downloadVoice(id, file)
            // Stored before configuring so a failure below can release it.
            val media = MediaPlayer()
            player.value = media
            FileInputStream(file).use { stream ->
                media.setDataSource(stream.fd, 0, file.length())
            }
            media.setOnCompletionListener { playing.value = false }
            media.prepare()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            player.value?.start()
            playing.value = true
        }
    } catch (e: CancellationException) {
        // Cancellation only deletes the file and is rethrown, so the coroutine still ends as
        // cancelled.
        file.delete()
        throw e
    } catch (e: Exception) {
        player.value?.release()
        player.value = null
        file.delete()
        error.value = e.message
    } finally {
        loading.value = false
    }
}
