/*
 * Cleanup for the voice record button's effect: on dispose it stops observing the lifecycle,
 * discards any recording in progress together with its temp file, and deletes any draft still
 * held.
 */
package com.tellemex.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File

internal class VoiceRecordButtonDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val draft: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        discardRecording(recorder, recordingFile)
        draft.value?.delete()
    }
}
