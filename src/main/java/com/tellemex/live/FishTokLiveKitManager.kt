/*
 * Wraps a LiveKit room for one live video session: start publishes this device's microphone and
 * camera, and join connects and waits for a remote camera track. Both first call stop to tear down
 * any earlier room. The room, the local and remote video tracks and a single renderer surface are
 * shared state. The surface shows the local track when there is one, otherwise the remote one, and
 * it can be attached before or after connecting.
 */
package com.tellemex.live

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import livekit.org.webrtc.SurfaceViewRenderer

class FishTokLiveKitManager(context: Context) {
    private val appContext = context.applicationContext

    private var room: Room? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var renderer: SurfaceViewRenderer? = null

    /**
     * runCatching turns a connect error or a failed check into a failed Result, but the room stays
     * assigned until the next stop.
     */
    suspend fun start(url: String, token: String): Result<Unit> = runCatching {
        stop()
        val newRoom = LiveKit.create(appContext)
        room = newRoom
        newRoom.connect(url, token)
        check(newRoom.localParticipant.setMicrophoneEnabled(true)) { "Microphone could not be started." }
        check(newRoom.localParticipant.setCameraEnabled(true)) { "Camera could not be started." }

        localVideoTrack = (
            newRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track
            as? VideoTrack
            )
        // A surface attached before connecting is re-attached here so it now draws the camera
        // track.
        renderer?.let(::attachRenderer)
    }

    suspend fun join(url: String, token: String): Result<Unit> = runCatching {
        stop()
        val newRoom = LiveKit.create(appContext)
        room = newRoom
        newRoom.connect(url, token)

        // Poll for the broadcaster's camera track, pausing 250 ms whenever it is not there yet.
        repeat(20) {
            // A found track skips the delay, but all 20 passes still run, so the wait is at most
            // 20 × 250 ms = 5 s.
            if (!refreshRemoteVideo()) delay(250)
        }
        check(remoteVideoTrack != null) { "The broadcaster's camera is not available." }
    }

    fun attachRenderer(surface: SurfaceViewRenderer) {
        // Detaches the old surface from both tracks so neither keeps drawing to it.
        renderer?.let { previous ->
            localVideoTrack?.removeRenderer(previous)
            remoteVideoTrack?.removeRenderer(previous)
        }
        renderer = surface
        room?.initVideoRenderer(surface)
        (localVideoTrack ?: remoteVideoTrack)?.addRenderer(surface)
    }

    fun refreshRemoteVideo(): Boolean {
        val firstRemoteTrack = room
            ?.remoteParticipants
            ?.values
            ?.asSequence()
            ?.mapNotNull { participant ->
                participant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
            }
            ?.firstOrNull()

        // This is a reference check, so the surface moves only when the first remote camera track
        // changes. The remote track gets the surface only when there is no local track.
        if (firstRemoteTrack !== remoteVideoTrack) {
            renderer?.let { surface -> remoteVideoTrack?.removeRenderer(surface) }
            remoteVideoTrack = firstRemoteTrack
            if (localVideoTrack == null) renderer?.let { surface ->
                firstRemoteTrack?.addRenderer(surface)
            }
        }
        return remoteVideoTrack != null
    }

    suspend fun setMicrophoneMuted(muted: Boolean) {
        // This does nothing when there is no room.
        room?.localParticipant?.setMicrophoneEnabled(!muted)
    }

    /**
     * The renderer is kept so a later start or join can draw to it again.
     */
    fun stop() {
        renderer?.let { surface ->
            localVideoTrack?.removeRenderer(surface)
            remoteVideoTrack?.removeRenderer(surface)
        }
        localVideoTrack = null
        remoteVideoTrack = null
        room?.disconnect()
        room?.release()
        room = null
    }
}
