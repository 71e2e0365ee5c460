/*
 * Drives live streams and videos through the app's screens under Robolectric. Each UI test
 * registers accounts through StandIn, signs in with signIn and opens MainActivity with openApp, so
 * it can act on FishTokViewModel and the Compose tree. The live and videos helpers read the
 * server's own lists as a given account, so the tests check what the server recorded as well as
 * what the screen shows. The minutes test skips the UI and calls FishTokRepository directly with
 * runBlocking.
 */
package com.tellemex

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.rows
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.ui.viewmodel.AppTab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15 (live streams) and 16 (videos), and the live stream's minute extensions. */
@RunWith(RobolectricTestRunner::class)
class LiveAndVideoJobsTest {
    /**
     * Order 0 makes the startup rule the outer one, so its setup runs before the Compose rule it
     * supplies.
     */
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    /**
     * The streams the server lists for who, as the rows under the streams key.
     */
    private fun live(who: StandIn.Account) = StandIn.call(who, "live.php?action=list").rows("streams")
    /** The error LiveKit gives on the JVM: its native WebRTC library (or a class needing it) is missing. */
    private fun isWebRtcError(message: String?) = message!!.contains("peerconnection") || message.contains("webrtc")
    private fun videos(who: StandIn.Account) = StandIn.call(who, "videos.php?action=list").rows("videos")

    @Test
    fun watchingAndBroadcastingALiveStream() {
        // The star's stream is started through StandIn before the app opens, so the home tab
        // already has a live stream to offer.
        val me = StandIn.register("viewer"); val star = StandIn.register("star")
        val streamId = StandIn.call(star, "live.php?action=start", JSONObject().put("title", "Night carp live")).getInt("stream_id")
        signIn(me)
        openApp { vm ->
            vm.selectTab(AppTab.HOME)
            compose.see("WATCH LIVE")
            compose.onNodeWithText("WATCH LIVE").performClick()
            // LiveKit's WebRTC cannot load on the JVM: joining ends in the app's own error, after
            // the server gave the viewer a LiveKit token (the viewer is counted).
            compose.until { vm.callErrorMessage.value != null }
            // Only a WebRTC-related message passes; any other join error fails the test here.
            assertTrue(isWebRtcError(vm.callErrorMessage.value))
            compose.see(vm.callErrorMessage.value!!)
            compose.onNodeWithText("DISMISS").performClick()
            assertNull(vm.activeLiveViewer.value)
            // Exactly one viewer, read from the server after the dismissal, so dismissing the
            // error does not take the count back down.
            assertEquals(1, live(me).single { it.getInt("id") == streamId }.getInt("viewer_count"))

            // The viewing studio as a successful join opens it: comments, likes, leave.
            compose.until { vm.repository.liveStreams.value.any { it.id == streamId } }
            // Setting activeLiveViewer directly opens the viewing studio without LiveKit; the
            // stream must already be in liveStreams, hence the wait above.
            vm.activeLiveViewer.value = vm.repository.liveStreams.value.single { it.id == streamId }
            compose.see("Night carp live")
            compose.onNode(hasSetTextAction()).performTextInput("Nice fish!")
            compose.onNodeWithContentDescription("Send comment").performClick()
            compose.see("${me.username}: Nice fish!")
            compose.onNodeWithContentDescription("Like").performClick()
            // One tap on Like brings the view model's count to 1.
            assertEquals(1, vm.liveStreamLikes.value)
            compose.onNodeWithContentDescription("End Call").performClick()
            compose.until { vm.activeLiveViewer.value == null }

            // Broadcasting: the stream starts on the server, LiveKit fails here as above, and the
            // app ends the stream it started instead of leaving it listed.
            vm.startLiveStream("  ", "Pike")
            compose.until { vm.callErrorMessage.value != null }
            assertTrue(isWebRtcError(vm.callErrorMessage.value))
            // Once the error is set, the streaming flag is back to false, so the UI shows no
            // broadcast that never connected.
            assertFalse(vm.isLiveStreaming.value)
            // Polled against the server, because the app ends the stream asynchronously; until
            // also advances the main looper so the app's coroutine can send the request.
            compose.until { live(me).none { it.getString("username") == me.username } }
        }
    }

    @Test
    fun liveMinutesAreExtendedOnlyForTheBroadcasterAndLiveStreams() {
        // A bare repository on the application context with no activity; each suspend call runs to
        // completion with runBlocking.
        val repository = FishTokRepository(ApplicationProvider.getApplicationContext<Application>())
        val me = StandIn.register("caster"); val other = StandIn.register("other")
        runBlocking { repository.login(me.username, me.password) }
        val mine = runBlocking { repository.startLiveStream("Estuary bass", "Kent", "Bass") }.getOrThrow()
        // For the caller's own stream the call succeeds with a non-negative number; getOrThrow
        // rethrows any failure.
        assertTrue(runBlocking { repository.extendLiveStream(mine) }.getOrThrow() >= 0)
        val theirs = StandIn.call(other, "live.php?action=start", JSONObject().put("title", "Theirs")).getInt("stream_id")
        // The broadcaster extension fails for another user's stream, while the viewer extension on
        // the same stream succeeds, so the two calls check different roles.
        assertTrue(runBlocking { repository.extendLiveStream(theirs) }.isFailure)
        assertTrue(runBlocking { repository.extendLiveViewer(theirs) }.isSuccess)
        runBlocking { repository.endLiveStream(mine, 3) }
        // Once the stream is ended, the viewer extension fails with this exact message, taken from
        // the Result's exception.
        assertEquals("This live stream is no longer available.", runBlocking { repository.extendLiveViewer(mine) }.exceptionOrNull()?.message)
    }

    @Test
    fun uploadingAndDeletingOwnVideos() {
        val me = StandIn.register("uploader"); val other = StandIn.register("other")
        val theirs = publish(other, "Not mine")
        // A two-second file from mp4 written to the cache directory; Uri.fromFile gives the file
        // Uri that uploadVideo reads.
        val clip = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "clip.mp4").apply { writeBytes(mp4(seconds = 2)) }
        signIn(me)
        openApp { vm ->
            vm.uploadVideo("Barbel at dusk", "On the Trent", "Barbel", "Nottingham", listOf("#barbel"), Uri.fromFile(clip))
            // The upload ends by switching to the home tab, so waiting on currentTab marks when
            // posting is done.
            compose.until { vm.currentTab.value == AppTab.HOME }
            compose.see("Barbel at dusk")
            val posted = videos(me).single { it.getString("title") == "Barbel at dusk" }
            assertEquals("Barbel", posted.getString("fish_type"))
            // The stored address lies under the server's video uploads path, not the local file
            // Uri.
            assertTrue(posted.getString("video_url").startsWith("https://angler-hub.example/uploads/videos/"))

            vm.deleteVideo(posted.getInt("id"))
            // The deletion is confirmed on the server's list, not on the feed.
            compose.until { videos(me).none { it.getInt("id") == posted.getInt("id") } }
            // Another angler's video stays, and the refusal is shown.
            vm.deleteVideo(theirs)
            // The server's refusal reaches the view model as the bare status text HTTP 403.
            compose.until { vm.callErrorMessage.value == "HTTP 403" }
            assertTrue(videos(me).any { it.getInt("id") == theirs })
        }
    }
}
