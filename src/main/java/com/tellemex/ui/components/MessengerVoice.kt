/*
 * Records voice notes by press-and-hold, uploads them to a conversation, and plays downloaded
 * notes beside an animated waveform. VoiceRecordButton keeps the recorder, temp file, draft and
 * upload flag in Compose state. A press starts a MediaRecorder, and release or the 120-second cap
 * calls finish, which either sends the file through MessengerApi or deletes it. A failed upload
 * keeps the file as a draft behind a retry/discard dialog. VoiceNotePlayer downloads a note once
 * into a cache file, builds its MediaPlayer lazily, and releases it and deletes the file on
 * dispose.
 */
package com.tellemex.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tellemex.data.api.MessengerApi
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun VoiceRecordButton(conversationId:Int, enabled:Boolean, onSent:()->Unit) {
    val context=LocalContext.current; val lifecycle=LocalLifecycleOwner.current.lifecycle; val scope=rememberCoroutineScope()
    // A non-null recorder means a recording is in progress and drives the tint, the popup and the
    // ticking effect; recordingFile is the file it writes into.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }; var recordingFile by remember { mutableStateOf<File?>(null) }
    // draft holds a finished recording whose upload is pending or failed, and startedAt is the
    // elapsedRealtime value at which recording began.
    var draft by remember { mutableStateOf<File?>(null) }; var startedAt by remember { mutableLongStateOf(0L) }; var seconds by remember { mutableIntStateOf(0) }
    var uploading by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    // Lets the coroutine launched by send call the latest onSent even if recomposition passes a
    // new lambda.
    val currentOnSent=rememberUpdatedState(onSent)
    // The press has already returned by the time permission is granted, so the user is asked to
    // hold again instead of recording starting here.
    val permissionLauncher=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){granted->error=if(granted)"Microphone ready. Hold the microphone again to record." else "Microphone permission is needed for voice notes."}
    // stop is wrapped because MediaRecorder throws when stopped without usable data; discarding
    // never sends anything.
    fun discardRecording(){runCatching{recorder?.stop()}; recorder?.release(); recorder=null; recordingFile?.delete(); recordingFile=null}
    // The draft is cleared only after a successful upload, so a failure leaves the file for the
    // Retry dialog with the exception message as its text; cancellation is rethrown rather than
    // shown as an error.
    fun send(file:File){uploading=true; scope.launch{try{MessengerApi.uploadVoice(file,conversationId);file.delete();draft=null;error=null;currentOnSent.value()}catch(e:CancellationException){throw e}catch(e:Exception){error=e.message ?: "Voice note not sent. You can retry."}finally{uploading=false}}}
    // Only recordings that were finalized, held long enough and contain audio data are sent
    fun finish(userReleased:Boolean){val r=recorder?:return; val f=recordingFile; recorder=null; recordingFile=null
        // The fields are cleared before stop so a second call, such as release after the
        // max-duration listener fired, returns at the null check. Example: releasing after 400 ms
        // fails the 600 ms test, so the file is deleted and the "hold longer" hint is shown.
        val finalized=runCatching{r.stop()}.isSuccess; r.release(); if(userReleased&&finalized&&f!=null&&SystemClock.elapsedRealtime()-startedAt>=600&&f.length()>256){draft=f;send(f)}else{f?.delete(); if(userReleased)error="Hold a little longer to record a voice note."}}
    // Keyed on conversationId, so switching conversations discards an active recording and any
    // unsent draft; going to ON_STOP discards the recording without sending.
    DisposableEffect(conversationId,lifecycle){val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_STOP)discardRecording()};lifecycle.addObserver(observer);onDispose{lifecycle.removeObserver(observer);discardRecording();draft?.delete();draft=null}}
    // Restarts whenever recorder changes and polls every 200 ms; at 120 whole seconds (integer
    // division, so 119.9 s still shows 119) it finishes as a user release, alongside
    // setMaxDuration.
    LaunchedEffect(recorder){while(recorder!=null){seconds=((SystemClock.elapsedRealtime()-startedAt)/1000).toInt();if(seconds>=120){finish(true);break};delay(200)}}
    Column(verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
        // Keyed on enabled, uploading and draft so the gesture handler sees current values;
        // presses are ignored while disabled, uploading or holding a draft. tryAwaitRelease
        // returns false when the gesture is cancelled, which discards silently, and after a
        // max-duration finish recorder is already null, so the trailing finish does nothing.
        Icon(Icons.Default.Mic,null,modifier=Modifier.size(48.dp).semantics(mergeDescendants=false){contentDescription="Hold to record voice note. Release to send; move off the button to cancel."}.pointerInput(enabled,uploading,draft){detectTapGestures(onPress={if(!enabled||uploading||draft!=null)return@detectTapGestures
            if(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);return@detectTapGestures}
            error=null
            val file=try{File.createTempFile("voice-",".m4a",context.cacheDir)}catch(e:Exception){error="Microphone could not be opened. Try again in a moment.";return@detectTapGestures}
            val candidate=if(android.os.Build.VERSION.SDK_INT>=31)MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            try{candidate.setAudioSource(MediaRecorder.AudioSource.MIC);candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);candidate.setAudioEncodingBitRate(64000);candidate.setAudioSamplingRate(44100);candidate.setMaxDuration(120000);candidate.setOutputFile(file);candidate.setOnInfoListener{_,what,_->if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)finish(true)};candidate.prepare();candidate.start()}
            catch(e:Exception){candidate.release();file.delete();error="Microphone could not be opened. Try again in a moment.";return@detectTapGestures}
            recordingFile=file;recorder=candidate;startedAt=SystemClock.elapsedRealtime();seconds=0
            val released=tryAwaitRelease();finish(released&&recorder!=null)})},tint=when{recorder!=null->MaterialTheme.colorScheme.error;enabled->MaterialTheme.colorScheme.primary;else->MaterialTheme.colorScheme.onSurface.copy(alpha=.3f)})
    // The spinner shows only while send's coroutine runs.
    if(uploading)CircularProgressIndicator(Modifier.size(20.dp))}
    // The timer popup is visible only while a recorder exists.
    if(recorder!=null)PopupRecordingHint(seconds)
    // The draft dialog takes precedence over the plain error dialog; its dismiss request is empty,
    // so only Retry or Discard closes it, and Retry follows enabled.
    if(draft!=null&&!uploading)AlertDialog({},confirmButton={TextButton({draft?.let{send(it)}},enabled=enabled){Text("Retry")}},
        dismissButton={TextButton({draft?.delete();draft=null;error=null}){Text("Discard")}},title={Text("Voice note not sent")},
        text={Text(error?:"Retry or discard this recording.")})
    else if(error!=null&&!uploading&&recorder==null)AlertDialog({error=null},confirmButton={TextButton({error=null}){Text("OK")}},text={Text(error!!)})
}

@Composable
private fun PopupRecordingHint(seconds:Int){
    // Shows the elapsed seconds against the fixed 120-second cap at the top of the window.
    Popup(alignment=Alignment.TopCenter){Surface(color=MaterialTheme.colorScheme.errorContainer){Text("Recording ${seconds}s / 120s. Release to send; move away to cancel.",Modifier.padding(12.dp))}}
}

/**
 * All player state is remembered per id, so a different id gets a fresh player, flags and cache
 * file.
 */
@Composable
fun VoiceNotePlayer(id:String,seconds:Int){
    val context=LocalContext.current; val lifecycle=LocalLifecycleOwner.current.lifecycle; val scope=rememberCoroutineScope()
    val player=remember(id){mutableStateOf<MediaPlayer?>(null)}; val playing=remember(id){mutableStateOf(false)}; val loading=remember(id){mutableStateOf(false)}
    // The cache file is created during composition for each id and deleted in the dispose block
    // below.
    val error=remember(id){mutableStateOf<String?>(null)}; val file=remember(id){File.createTempFile("voice-play-",".m4a",context.cacheDir)}
    // ON_STOP pauses playback but keeps the player; dispose releases it and removes the downloaded
    // file.
    DisposableEffect(id,lifecycle){val observer=LifecycleEventObserver{_,event->if(event==Lifecycle.Event.ON_STOP){player.value?.pause();playing.value=false}};lifecycle.addObserver(observer);onDispose{lifecycle.removeObserver(observer);player.value?.release();file.delete()}}
    // The download runs only when no player exists yet, so later taps replay the same prepared
    // player without fetching again.
    TextButton(onClick={if(playing.value){player.value?.pause();playing.value=false}else{loading.value=true;error.value=null;scope.launch{runCatching{if(player.value==null)withContext(Dispatchers.IO){MessengerApi.downloadVoice(id,file)}
        // A player that fails to prepare is released before the exception is rethrown, so
        // onFailure shows the message and no half-built player is stored; completion resets the
        // play icon.
        val p=player.value?:MediaPlayer().also{m->try{m.setDataSource(file.absolutePath);m.prepare()}catch(e:Exception){m.release();throw e};m.setOnCompletionListener{playing.value=false};player.value=m}
        // Playback starts only if the lifecycle is still STARTED, since the download may finish
        // after the screen has gone to the background.
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)){p.start();playing.value=true}}.onFailure{error.value="Voice note could not be loaded."};loading.value=false}}},enabled=!loading.value){
        Icon(if(playing.value)Icons.Default.Pause else Icons.Default.PlayArrow,if(playing.value)"Pause voice note" else "Play voice note");Spacer(Modifier.width(8.dp))
        VoiceWaveform(playing.value);Spacer(Modifier.width(8.dp))
        // Formats as minutes:seconds with negatives clamped, e.g. 75 shows "1:15" and -3 shows
        // "0:00".
        Text(if(loading.value)"Loading..." else "${seconds.coerceAtLeast(0)/60}:${(seconds.coerceAtLeast(0)%60).toString().padStart(2,'0')}")}
    error.value?.let{Text(it,color=MaterialTheme.colorScheme.error)}
}
@Composable
private fun VoiceWaveform(playing:Boolean){
    // The phase sweeps 0 to 2π every 900 ms while playing; when not playing no transition is
    // created and the phase stays 0.
    val phase=if(playing)rememberInfiniteTransition(label="Voice playback").animateFloat(0f,6.283185f,infiniteRepeatable(tween(900,easing=LinearEasing)),label="Wave motion").value else 0f
    val color=LocalContentColor.current
    Canvas(Modifier.width(112.dp).height(30.dp)){val bars=24;val spacing=size.width/bars
        // (i*7)%11 spans 0 to 10, so base runs from .25 up to about .96 (i=3 gives 21%11=10,
        // .25+10/14); playing swings the scale between .3 and 1.0, with each bar offset by its
        // index.
        repeat(bars){i->val base=(.25f+((i*7)%11)/14f);val animated=if(playing).65f+sin(phase+i)*.35f else .65f
            // Each bar is centred vertically and sits in the middle of its slot, e.g. bar 0 at one
            // forty-eighth of the width.
            val h=size.height*base*animated;val x=spacing*(i+.5f);drawLine(color,Offset(x,(size.height-h)/2),Offset(x,(size.height+h)/2),2.dp.toPx(),StrokeCap.Round)}}
}
