/*
 * Tests MessengerApi's error, cache and voice-note rules without any UI, calling request, cached,
 * uploadVoice and downloadVoice directly. Each test picks the acting account by setting
 * FishTokApiClient.authToken, so the order of token changes decides whom each call is made as.
 * OfflineChatCache is initialized with the application context before every test, because the
 * tests read offline copies back through cached.
 */
package com.tellemex

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.MessengerAccessException
import com.tellemex.data.api.MessengerApi
import com.tellemex.data.api.rows
import com.tellemex.data.local.OfflineChatCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MessengerApi's rules: access errors, server errors, the offline copy and voice notes. */
@RunWith(RobolectricTestRunner::class)
class MessengerApiRulesTest {
    /**
     * The chat list endpoint, whose offline copy these tests look for.
     */
    private val list = "chats.php?action=list"

    @Before
    fun setUp() = OfflineChatCache.initialize(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Runs one request to completion on the test thread; it returns the JSON body or throws.
     */
    private fun request(endpoint: String, body: JSONObject? = null) = runBlocking { MessengerApi.request(endpoint, body) }
    /**
     * The offline copy of the chat list for the current session, or null when there is none.
     */
    private fun cached() = runBlocking { MessengerApi.cached(list) }

    @Test
    fun accessErrorsDropTheOfflineCopyAndA401EndsTheSession() {
        val me = StandIn.register("rules")
        FishTokApiClient.authToken = me.token
        // A successful read is what stores the copy checked next.
        request(list)
        assertNotNull(cached())
        // A refusal that is not about access shows the server's text and keeps the copy.
        val refused = assertThrows(IllegalStateException::class.java) {
            request("messenger.php?action=send", JSONObject().put("peer_id", me.id).put("text", "hi"))
        }
        assertEquals("You cannot chat with yourself.", refused.message)
        assertNotNull(cached())
        // An unknown group (404) is gone, and so is every offline copy.
        val gone = assertThrows(MessengerAccessException::class.java) { request("messenger.php?action=messages&peer_id=-987654") }
        assertEquals(404, gone.status)
        assertEquals("This conversation is no longer available.", gone.message)
        assertNull(cached())
        // A 404 does not sign out: the token is unchanged.
        assertEquals(me.token, FishTokApiClient.authToken)
        // A token the server does not know (401) signs the app out.
        FishTokApiClient.authToken = "0".repeat(64)
        val expired = assertThrows(MessengerAccessException::class.java) { request(list) }
        assertEquals(401, expired.status)
        assertEquals("Your session expired. Please sign out and sign in again.", expired.message)
        // After the 401 the client holds no token at all.
        assertNull(FishTokApiClient.authToken)
    }

    @Test
    fun offlineOnlyReadsWithACopyOfThisSessionFallBack() {
        val me = StandIn.register("offline"); val bob = StandIn.register("bob")
        // bob reads first, so the only copy belongs to his session.
        FishTokApiClient.authToken = bob.token
        request(list)
        FishTokApiClient.authToken = me.token
        assertNull(cached()) // the copy belongs to bob's session
        // Now this account has a copy of the chat list and nothing else.
        request(list)
        StandIn.unreachable {
            // The three requests run concurrently on Dispatchers.IO as async children of the
            // blocking scope.
            runBlocking(Dispatchers.IO) {
                val read = async { MessengerApi.request(list) }
                val uncopied = async { runCatching { MessengerApi.request("messenger.php?action=messages&peer_id=${bob.id}") } }
                val write = async { runCatching { MessengerApi.request("messenger.php?action=send", JSONObject().put("peer_id", bob.id).put("text", "hi")) } }
                // Only the copied read falls back, answering with offline set to true.
                assertTrue(read.await().getBoolean("offline"))
                // A read with no copy and any write both fail with IOException instead of an
                // offline answer.
                assertTrue(uncopied.await().exceptionOrNull() is IOException)
                assertTrue(write.await().exceptionOrNull() is IOException)
            }
        }
    }

    @Test
    fun voiceNotesGoToGroupsOnceAndOnlyItsMembersDownloadThem() {
        val me = StandIn.register("voice"); val bob = StandIn.register("bob"); val cat = StandIn.register("cat")
        StandIn.befriend(me, bob)
        FishTokApiClient.authToken = me.token
        // The group holds bob but not cat, which the 403 below relies on.
        val group = request("chats.php?action=create-group", JSONObject().put("name", "Tench").put("members", JSONArray().put(bob.id))).getInt("group_id")
        val note = File.createTempFile("voice-", ".m4a").apply { writeBytes(mp4(seconds = 2)) }
        // A retry of the same recording (same file) is not stored twice.
        runBlocking { MessengerApi.uploadVoice(note, -group); MessengerApi.uploadVoice(note, -group) }
        // single() fails if the second upload added a second message.
        val sent = request("messenger.php?action=messages&peer_id=-$group").rows("messages").single()
        // Two seconds comes from the mvhd box that mp4 writes: a duration of 2000 at a timescale
        // of 1000.
        assertEquals(2, sent.getInt("voice_seconds"))
        val id = sent.getString("voice_id")
        val copy = File.createTempFile("play-", ".m4a")
        // bob, a group member, downloads the note with his own token.
        FishTokApiClient.authToken = bob.token
        runBlocking { MessengerApi.downloadVoice(id, copy) }
        // The download matches the uploaded file byte for byte.
        assertTrue(copy.readBytes().contentEquals(note.readBytes()))
        FishTokApiClient.authToken = cat.token
        // cat is not a member, so the server answers 403, and that status appears in the message.
        assertEquals("Voice note unavailable (403).", assertThrows(IllegalStateException::class.java) { runBlocking { MessengerApi.downloadVoice(id, copy) } }.message)
        // An id carrying a parent-directory segment is rejected with IllegalArgumentException
        // rather than an HTTP error.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { MessengerApi.downloadVoice("../$id", copy) } }
        // A file that is not MP4 audio is refused with the server's reason.
        val text = File.createTempFile("voice-", ".m4a").apply { writeText("not audio at all") }
        FishTokApiClient.authToken = me.token
        // The text file is sent to bob's chat, and the server's reason names the multipart part
        // voice.
        assertEquals("The voice note must be an MP4 audio file (part 'voice').",
            assertThrows(IllegalStateException::class.java) { runBlocking { MessengerApi.uploadVoice(text, bob.id) } }.message)
    }
}
