/*
 * Implements press-and-hold voice recording: a press checks permission, records into a cache temp
 * file and suspends until release, then finishVoiceRecording either discards the clip or keeps it
 * as a draft and uploads it in the given scope. Recorder, file, draft and upload flag live in
 * shared MutableState so discardRecording and the dispose path can clean up whatever is active. A
 * draft is cleared only after a successful upload, and new presses are ignored until then.
 */
package com.tellemex.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.tellemex.data.api.MessengerApi
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.handleVoiceRecordPress(
    enabled: Boolean,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    uploading: MutableState<Boolean>,
    draft: MutableState<File?>,
    recordingFile: MutableState<File?>,
    recorder: MutableState<MediaRecorder?>,
    startedAt: MutableLongState,
    seconds: MutableIntState,
    scope: CoroutineScope,
    conversationId: Int,
    recordError: MutableState<String?>,
    onSent: State<() -> Unit>,
) {
    // A held draft means the last upload failed and is kept for retry, so no new recording starts
    // over it.
    if (!enabled || uploading.value || draft.value != null) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Only asks for permission; recording starts on a later press once it is granted.
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    try {
        val file = File.createTempFile("voice-record-", ".m4a", context.cacheDir)
        // Stored before the recorder is configured so a failure below lets discardRecording delete
        // the file.
        recordingFile.value = file
        // Stored before prepare() and start() so a throwing call still leaves the recorder
        // reachable for release.
        recorder.value = MediaRecorder()
        recorder.value?.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(64_000)
            setAudioSamplingRate(44_100)
            setMaxFileSize(5_000_000L)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // finishVoiceRecording measures the hold time from this value.
        startedAt.longValue = SystemClock.elapsedRealtime()
        seconds.intValue = 0
        // True when the finger lifted normally, false when the gesture was cancelled; a cancelled
        // press is discarded without a hint.
        val completed = tryAwaitRelease()
        finishVoiceRecording(
            recorder = recorder,
            recordingFile = recordingFile,
            startedAt = startedAt,
            draft = draft,
            scope = scope,
            uploading = uploading,
            conversationId = conversationId,
            recordError = recordError,
            onSent = onSent,
            sendAfterRelease = completed,
        )
    } catch (e: CancellationException) {
        // Cleans up, then rethrows so cancellation still propagates.
        discardRecording(recorder, recordingFile)
        throw e
    } catch (e: Exception) {
        discardRecording(recorder, recordingFile)
        recordError.value = "Could not record. Check microphone access and try again."
    }
}

/**
 * Stops the recorder. Only a finalized recording, held for at least 600 ms and holding audio data,
 * becomes the draft and is uploaded; any other is deleted, with a hint when the user released it.
 */
internal fun finishVoiceRecording(
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    startedAt: MutableLongState,
    draft: MutableState<File?>,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    conversationId: Int,
    recordError: MutableState<String?>,
    onSent: State<() -> Unit>,
    sendAfterRelease: Boolean,
) {
    // No recorder means it was already finished or discarded, so a repeat call does nothing.
    val r = recorder.value ?: return
    val f = recordingFile.value
    // Cleared before stop() so discardRecording, if called later, finds nothing to stop or release
    // twice.
    recorder.value = null
    recordingFile.value = null
    // stop() throws when too little audio was captured, which counts as not finalized.
    val finalized = runCatching { r.stop() }.isSuccess
    r.release()
    // Example: released after 450 ms gives 450 < 600, so the file is deleted and the hint is
    // shown; a 200-byte file fails the 256-byte check the same way.
    if (!sendAfterRelease || !finalized || f == null || SystemClock.elapsedRealtime() - startedAt.longValue < 600 || f.length() <= 256) {
        f?.delete()
        if (sendAfterRelease) recordError.value = "Hold a little longer to record a voice note."
        return
    }
    // The draft is deleted only after a successful upload, so it can be retried.
    draft.value = f
    uploading.value = true
    // The upload runs asynchronously; uploading stays true until it ends, blocking new presses.
    scope.launch {
        try {
            MessengerApi.uploadVoice(f, conversationId)
            f.delete()
            draft.value = null
            recordError.value = null
            onSent.value()
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a send error; the finally block still
            // clears uploading.
            throw e
        } catch (e: Exception) {
            // The draft is kept on failure, so it is never silently lost.
            recordError.value = e.message ?: "Voice note not sent. You can retry."
        } finally {
            uploading.value = false
        }
    }
}

/** Stops and frees the recorder (stop() throws when nothing was captured) and deletes its file. */
internal fun discardRecording(recorder: MutableState<MediaRecorder?>, recordingFile: MutableState<File?>) {
    // runCatching absorbs stop() failing when nothing was captured, so release and file deletion
    // still run.
    runCatching { recorder.value?.stop() }
    recorder.value?.release()
    recorder.value = null
    recordingFile.value?.delete()
    recordingFile.value = null
}
