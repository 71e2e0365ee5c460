package com.tellemex

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.MessengerApi
import com.tellemex.data.api.rows
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * This host is passed to StandIn.call for every Messenger endpoint, by say(), chatTexts() and the
 * group-chat check.
 */
internal const val MESSENGER = "messenger.example"

/** Signs [me] in as the app does, leaving a saved session for the next start. */
internal fun signIn(me: StandIn.Account) =
    runBlocking { FishTokRepository(ApplicationProvider.getApplicationContext<Application>()).login(me.username, me.password) }.getOrThrow()

/** Starts MainActivity (the Messenger screen for a saved session) and runs [block] with its view model. */
internal fun openApp(block: (FishTokViewModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
    lateinit var vm: FishTokViewModel
    // ViewModelProvider keyed on the activity returns the same FishTokViewModel the activity uses.
    scenario.onActivity { vm = ViewModelProvider(it)[FishTokViewModel::class.java] }
    // [block] runs inside use {}, so the activity closes when it returns, and the next openApp()
    // is a fresh start.
    block(vm)
}

/**
 * Waits until [condition] holds. The view model's loops wait with delay() on the main looper, so
 * each check first moves the main looper's clock on by 200 ms and runs what falls due.
 */
internal fun ComposeTestRule.until(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); waitForIdle(); condition() }

/** How many nodes on screen match [matcher]. */
internal fun ComposeTestRule.count(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().size

/** Waits until the screen shows [text]. */
internal fun ComposeTestRule.see(text: String) = until { count(hasText(text)) > 0 }

/** [from] sends [text] to the chat [peer] (a user id, or minus a group id). */
internal fun say(from: StandIn.Account, peer: Int, text: String) =
    StandIn.call(from, "messenger.php?action=send", JSONObject().put("peer_id", peer).put("text", text), MESSENGER)

/** The texts of [who]'s chat with [peer] as the stand-in holds it. */
internal fun chatTexts(who: StandIn.Account, peer: Int) =
    StandIn.call(who, "messenger.php?action=messages&peer_id=$peer", host = MESSENGER).rows("messages").map { it.getString("text") }

/** Jobs 3-6: the Messenger chat list, a chat, voice notes and group chats, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MessengerJobsTest {
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    @Test
    fun chatListLoadsSearchesSyncsAndShowsTheOfflineCopy() {
        val me = StandIn.register("list"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        say(bob, me.id, "tight lines")
        signIn(me)
        openApp {
            compose.see(bob.username); compose.see("tight lines")
            say(cat, me.id, "carp at dawn")
            compose.onNodeWithContentDescription("Sync Messages").performClick()
            compose.see("carp at dawn")
            // The name is typed in upper case and cat still matches, so the search ignores case.
            compose.onNode(hasSetTextAction()).performTextInput(cat.username.uppercase())
            compose.until { compose.count(hasText(bob.username)) == 0 }
            compose.see(cat.username)
        }
        // A new start while the server cannot be reached shows the last loaded chats, marked offline.
        StandIn.unreachable {
            // The fresh start signs in from the saved session, and the chat list loads from the
            // offline copy.
            openApp {
                compose.see("carp at dawn")
                compose.see("You are offline. Showing the last loaded chats.")
                compose.see(bob.username)
            }
        }
    }

    @Test
    fun chatReadsSendsCallsBackAndOpensFromAProfile() {
        val me = StandIn.register("chat"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        say(bob, me.id, "hello there")
        // is_video is 1 and the call ends unanswered. The chat shows this as "Missed video call"
        // with "Cancelled".
        val call = StandIn.call(bob, "calls.php?action=initiate", JSONObject().put("to_user", me.username).put("is_video", 1))
        StandIn.call(bob, "calls.php?action=end", JSONObject().put("call_id", call.getString("call_id")))
        signIn(me)
        openApp { vm ->
            compose.see(bob.username)
            compose.onNodeWithText(bob.username).performClick()
            compose.see("hello there"); compose.see("Missed video call"); compose.see("Cancelled")
            compose.onNode(hasSetTextAction()).performTextInput("see you at the lake")
            compose.onNodeWithContentDescription("Send").performClick()
            compose.until { "see you at the lake" in chatTexts(bob, me.id) }
            compose.see("see you at the lake")

            compose.onNodeWithText("Call back").performClick()
            assertEquals(bob.username, vm.activeCallDialog.value?.otherUsername)
            // callId stays null until the call back is placed.
            compose.until { vm.activeCallDialog.value?.callId != null }
            // Ending it unanswered adds a second cancelled video-call entry beside the one from
            // set-up, hence the count of 2 below.
            vm.endCall()
            // The call back reached bob as a video call, ended unanswered.
            compose.until { chatTexts(bob, me.id).count { it == "[[MISSED_CALL:video:Cancelled]]" } == 2 }

            // The angler profile's Message button opens the chat with that angler.
            vm.viewUserByUsername(cat.username)
            // viewUserByUsername opens cat's angler profile, which shows "@name".
            compose.see("@${cat.username}")
            compose.onNodeWithText("Message").performClick()
            compose.see("Message ${cat.username}")
            compose.onNode(hasSetTextAction()).performTextInput("first cast?")
            compose.onNodeWithContentDescription("Send").performClick()
            compose.until { "first cast?" in chatTexts(cat, me.id) }
        }
    }

    @Test
    fun voiceNoteUploadsDownloadsAndPlays() {
        val me = StandIn.register("voice"); val bob = StandIn.register("bob")
        say(bob, me.id, "send a voice note")
        signIn(me)
        openApp {
            compose.see(bob.username)
            compose.onNodeWithText(bob.username).performClick()
            compose.see("send a voice note")
            // The microphone cannot record here: the note VoiceRecordButton would have recorded is
            // uploaded through the same MessengerApi.uploadVoice call it makes.
            val note = File.createTempFile("voice-", ".m4a").apply { writeBytes(mp4(seconds = 3)) }
            runBlocking { MessengerApi.uploadVoice(note, bob.id) }
            compose.onNodeWithContentDescription("Refresh Messages").performClick()
            // The note's 3 seconds are shown as 0:03.
            compose.see("0:03")
            // Robolectric's MediaPlayer plays nothing; it is told the downloaded note lasts 3 s.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
            compose.onNodeWithContentDescription("Play voice note").performClick()
            compose.until { compose.count(hasContentDescription("Pause voice note")) == 1 }
        }
        // drop(1) skips bob's own "send a voice note". The upload is listed under the text "[Voice
        // note]".
        assertEquals(listOf("[Voice note]"), chatTexts(bob, me.id).drop(1))
    }

    @Test
    fun groupChatIsCreatedFromMutualFollowers() {
        val me = StandIn.register("group"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        val fan = StandIn.register("fan")
        StandIn.befriend(me, bob); StandIn.befriend(me, cat)
        // fan follows me but me does not follow back, so fan is not a mutual follower and is left
        // out of the picker.
        StandIn.call(fan, "users.php?action=follow&id=${me.id}", JSONObject())
        signIn(me)
        openApp {
            compose.onNodeWithText("New group").performClick()
            compose.see("@${bob.username}"); compose.see("@${cat.username}")
            compose.onNodeWithText("@${fan.username}").assertDoesNotExist()
            compose.onNode(hasText("Group name")).performTextInput("Pike Patrol")
            // Exactly two members can be picked, bob and cat, and both are ticked.
            compose.onAllNodes(isToggleable()).apply { assertCountEquals(2); get(0).performClick(); get(1).performClick() }
            compose.onNodeWithText("Create").performClick()
            compose.see("Message Pike Patrol")
        }
        // single(): the group is the only chat cat has.
        val group = StandIn.call(cat, "chats.php?action=list", host = MESSENGER).rows("chats").single()
        assertEquals("Pike Patrol", group.getString("title"))
        // Group peer ids are negative.
        assert(group.getInt("peer_id") < 0)
    }

    @Test
    fun mutedAnglersAreHiddenAndCannotBeMessagedAndSettingsCanTurnMessagesOff() {
        val me = StandIn.register("mute"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        say(bob, me.id, "from bob"); say(cat, me.id, "from cat")
        signIn(me)
        openApp { vm ->
            compose.see("from bob"); compose.see("from cat")
            // Muting hides bob's chat from the list.
            vm.muteUser(bob.username)
            compose.until { compose.count(hasText("from bob")) == 0 }
            // bob's chat is no longer listed, so it is opened through the view model's state.
            vm.activeChatUser.value = UserProfile(id = bob.id, username = bob.username)
            compose.see("You blocked @${bob.username}. Unmute them in Settings to message.")
            compose.onNode(hasSetTextAction()).assertDoesNotExist()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText(cat.username).performClick()
            compose.see("Message ${cat.username}")
            // Turning messages off while a chat is open removes its text field.
            vm.updateAppSettings(vm.appSettings.value.copy(messagesEnabled = false))
            compose.see("Messages are turned off in Settings.")
            compose.onNode(hasSetTextAction()).assertDoesNotExist()
        }
    }
}

/** A small MP4 audio file: an 'ftyp' box and a 'moov' box whose 'mvhd' gives [seconds]. */
internal fun mp4(seconds: Int): ByteArray = ByteBuffer.allocate(136).apply {
    // Box sizes: 20 for ftyp plus 116 for moov makes the 136 allocated bytes. The moov's 116 is
    // its 8-byte header plus the 108-byte mvhd.
    putInt(20).put("ftypM4A ".toByteArray()).putInt(0).put("isom".toByteArray())
    putInt(116).put("moov".toByteArray()).putInt(108).put("mvhd".toByteArray())
    // The mvhd writes 28 of its 108 bytes. ByteBuffer.allocate zero-fills, so the other 80 bytes
    // are zeros.
    putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
}.array()
