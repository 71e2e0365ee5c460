package com.tellemex

import android.app.Application
import android.media.AudioManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.ui.viewmodel.FishTokViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The media players made from now on. The platform's ringtones play through MediaPlayer (Robolectric's
 * is told they last 1 s), and only with the ring volume up, as on a phone with its sound on.
 */
internal fun players(): List<ShadowMediaPlayer> {
    val players = mutableListOf<ShadowMediaPlayer>()
    // The ring stream is raised before any ringtone is made; at volume zero no player would start,
    // and the STARTED lookups in the tests would find none.
    ApplicationProvider.getApplicationContext<Application>().getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    // Every data source is given a 1000 ms duration and no preparation delay, so a ringtone player
    // can be prepared and started at once.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    // Only players created after this line are recorded, so the tests call players() before
    // anything rings. The list fills later, as the app creates players.
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    return players
}

/**
 * Jobs 7 (outgoing call) and 8 (incoming call) and the view model's call state, through MainActivity.
 * The call page itself is a WebRTC page in a WebView, which cannot run here: the tests stop at the
 * page request the app makes (activeInAppBrowser) and the call's state on the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    /**
     * Either party may ask; the tests read the status through the other side's account to see what
     * the server holds.
     */
    private fun status(who: StandIn.Account, callId: String) =
        StandIn.call(who, "calls.php?action=check-status&call_id=$callId").getString("status")

    /**
     * is_video goes as 1 or 0, not as a JSON boolean.
     */
    private fun ring(from: StandIn.Account, to: StandIn.Account, video: Boolean = false) =
        StandIn.call(from, "calls.php?action=initiate", JSONObject().put("to_user", to.username).put("is_video", if (video) 1 else 0)).getString("call_id")

    private fun hangUp(who: StandIn.Account, callId: String) = StandIn.call(who, "calls.php?action=end", JSONObject().put("call_id", callId))

    /** Signs [me] in and opens the chat [peer] started. */
    private fun inChat(me: StandIn.Account, peer: StandIn.Account, block: (FishTokViewModel) -> Unit) {
        // The message is sent before sign-in, so the chat exists when the app first loads. Its
        // text is also what shows that the chat has opened.
        say(peer, me.id, "call me")
        signIn(me)
        openApp { vm ->
            compose.see(peer.username)
            compose.onNodeWithText(peer.username).performClick()
            compose.see("call me")
            block(vm)
        }
    }

    @Test
    fun outgoingCallRingsOpensTheCallPageAndFollowsTheAnswer() {
        val me = StandIn.register("caller"); val bob = StandIn.register("bob")
        // Recorded before the app opens, so the ringtone's player is in the list.
        val players = players()
        inChat(me, bob) { vm ->
            compose.onNodeWithContentDescription("Start Video Call").performClick()
            compose.see("Calling...")
            // single() fails if no player, or more than one, is playing.
            val ringing = players.single { it.state == ShadowMediaPlayer.State.STARTED }
            // The page is requested only once the server has given the call an id. Waiting for it
            // lets the !! on callId below hold.
            compose.until { vm.activeInAppBrowser.value != null }
            val id = vm.activeCallDialog.value!!.callId!!
            // The call page is the room the server made, the session token in its fragment (withCallToken).
            assertEquals("https://service.example/video-call.html?room=$id#token=${FishTokApiClient.authToken}", vm.activeInAppBrowser.value!!.url)
            // Until it answers, the callee sees the call as ringing.
            assertEquals("ringing", status(bob, id))
            StandIn.call(bob, "calls.php?action=answer", JSONObject().put("call_id", id))
            // Status polling sees "accepted": the call connects, the ringtone stops and the ringing panel goes.
            compose.until { vm.activeCallDialog.value?.isConnecting == false }
            // Any state but STARTED passes: stopped, paused or released.
            assertNotEquals(ShadowMediaPlayer.State.STARTED, ringing.state)
            compose.until { compose.count(hasText("Calling...")) == 0 }
            // Closing ends the call on the server, which the wait sees through bob's account.
            compose.onNodeWithContentDescription("Close").performClick()
            compose.until { status(bob, id) == "ended" }
            assertNull(vm.activeCallDialog.value)
        }
    }

    @Test
    fun outgoingCallClosesWhenDeclinedFailsVisiblyAndEndsStaleAttempts() {
        val me = StandIn.register("caller"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        val players = players()
        inChat(me, bob) { vm ->
            compose.onNodeWithContentDescription("Start Voice Call").performClick()
            // A voice call is followed by its call id, not by the page.
            compose.until { vm.activeCallDialog.value?.callId != null }
            val ringing = players.single { it.state == ShadowMediaPlayer.State.STARTED }
            // Hung up by the callee: the caller's dialog and page both close.
            hangUp(bob, vm.activeCallDialog.value!!.callId!!)
            compose.until { vm.activeCallDialog.value == null && vm.activeInAppBrowser.value == null }
            // The call has ended: the ringtone stops with it.
            assertNotEquals(ShadowMediaPlayer.State.STARTED, ringing.state)

            // The server refuses the call: the ringing closes and an error is shown.
            vm.startCall("nobody_${me.username}", "", false)
            // Both must hold at once: the ringing dialog has gone and the error is set.
            compose.until { vm.activeCallDialog.value == null && vm.callErrorMessage.value != null }

            // Hung up before the server answered: the call it then makes is ended at once.
            vm.startCall(cat.username, "", true)
            // endCall comes straight after startCall, before the server has answered with a call
            // id.
            vm.endCall()
            // The cancelled call reaches the callee as a missed-call marker of kind video with the
            // reason Cancelled.
            compose.until { "[[MISSED_CALL:video:Cancelled]]" in chatTexts(cat, me.id) }
            assertNull(vm.activeCallDialog.value)
            assertNull(vm.activeInAppBrowser.value)
        }
    }

    @Test
    fun incomingCallRingsAndIsAccepted() {
        val me = StandIn.register("callee"); val bob = StandIn.register("bob")
        val players = players()
        signIn(me)
        openApp { vm ->
            val id = ring(bob, me)
            compose.see("Incoming voice call")
            compose.see("@${bob.username} is calling you.")
            val ringing = players.single { it.state == ShadowMediaPlayer.State.STARTED }
            compose.onNodeWithText("ACCEPT").performClick()
            // Accepting reaches the server before the ringtone check below.
            compose.until { status(bob, id) == "accepted" }
            assertNotEquals(ShadowMediaPlayer.State.STARTED, ringing.state)
            // Only the prefix is checked; the token's value is not compared here.
            compose.until { vm.activeInAppBrowser.value?.url?.startsWith("https://service.example/video-call.html?room=$id#token=") == true }
            // An accepted incoming call is not left connecting.
            assertEquals(false, vm.activeCallDialog.value?.isConnecting)
        }
    }

    @Test
    fun incomingCallIsDeclinedDroppedWithTheCallerAndRefusedFromMutedUsers() {
        val me = StandIn.register("callee"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        signIn(me)
        openApp { vm ->
            val first = ring(bob, me)
            compose.see("@${bob.username} is calling you.")
            compose.onNodeWithText("DECLINE").performClick()
            compose.until { status(bob, first) == "declined" }

            // The caller gives up: the incoming-call dialog goes by itself.
            val second = ring(bob, me, video = true)
            compose.see("Incoming video call")
            // The caller ends the call while it is still ringing.
            hangUp(bob, second)
            compose.until { compose.count(hasText("Incoming video call")) == 0 }

            // Muted before cat rings: the app declines the call itself and never shows it.
            vm.muteUser(cat.username)
            val third = ring(cat, me)
            compose.until { status(cat, third) == "declined" }
            compose.onNodeWithText("@${cat.username} is calling you.").assertDoesNotExist()
            // A declined call from a muted user leaves no incoming call held.
            assertNull(vm.activeIncomingCall.value)
        }
    }
}
