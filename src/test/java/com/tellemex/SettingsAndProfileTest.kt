/*
 * Drives MainActivity through the Compose rule against StandIn accounts, covering settings,
 * another angler's profile, your own follow lists, profile editing and presence. Each test
 * registers accounts and sets server state directly with StandIn.call, then calls signIn and
 * openApp, which hand it the FishTokViewModel. The test mixes clicks on the UI with direct
 * view-model calls. Results are checked in three places: the semantics tree, the shared
 * preferences and StandIn's own answers. Anything that depends on a server round trip is waited
 * for with compose.until before it is asserted.
 */
package com.tellemex

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

/** Jobs 11 (settings), 12 (profile) and 13 (presence), through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndProfileTest {
    /**
     * JUnit treats order 0 as the outer rule, so this one is set up before the compose rule built
     * from it and torn down after.
     */
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    /**
     * The preferences file the app saves its settings into; the checks below read the keys
     * directly.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Application>()
        .getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)

    /**
     * Turns a JSON array of user objects into their usernames, in order, for the follower and
     * online lists.
     */
    private fun JSONArray.usernames() = (0 until length()).map { getJSONObject(it).getString("username") }

    @Test
    fun settingsAreSavedAndApplied() {
        signIn(StandIn.register("settings"))
        openApp { vm ->
            vm.muteUser("@Tom_Tidewater")
            compose.until { compose.count(hasContentDescription("Profile")) > 0 }
            compose.onNodeWithContentDescription("Profile").performClick()
            // Messages, Calls, Sounds, Bite alarms, Notifications, Only followers, Show online status, Background alerts
            val switches = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
            vm.endCall() // hanging up plays the call-ended tone while sounds are on
            // One tone so far, so the count after the second hang-up shows whether switching
            // Sounds off silenced it.
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
            switches[2].performScrollTo().performClick()
            switches[6].performScrollTo().performClick()
            switches[2].assertIsOff()
            // Both keys default to true here, so false can only mean the switch saved the new
            // value.
            assertFalse(prefs.getBoolean("setting_sounds_enabled", true))
            assertFalse(prefs.getBoolean("setting_show_online_status", true))
            vm.endCall()
            // Still one: the hang-up after Sounds was switched off played nothing.
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

            // Muted as "@Tom_Tidewater", the name is listed trimmed of '@' and lowercased.
            compose.onNodeWithText("@tom_tidewater").assertExists()
            compose.onNodeWithText("Unmute").performScrollTo().performClick()
            compose.onNodeWithText("Nobody is muted.").assertExists()
            // An empty set, not a missing key, because a removed key would read as null and fail.
            assertEquals(emptySet<String>(), prefs.getStringSet("setting_muted_users", null))

            compose.onNodeWithText("Privacy Policy").performScrollTo().performClick()
            // The link opens in the app's own browser state rather than leaving the app.
            assertEquals("https://angler-hub.example/privacy.html", vm.activeInAppBrowser.value?.url)
        }
    }

    @Test
    fun anglerProfileFollowMessageBlockAndOwnProfile() {
        val me = StandIn.register("profile")
        val other = StandIn.register("other")
        // Done before sign-in, so the other angler starts with 0 followers and 1 following.
        StandIn.call(other, "users.php?action=follow&id=${me.id}", JSONObject())
        signIn(me)
        openApp { vm ->
            vm.viewUserByUsername(other.username)
            compose.until { compose.count(hasText("0 followers · 1 following")) > 0 }
            compose.onNodeWithText("Follow").performClick()
            // The count rises only after the follow reaches the server and the profile is
            // reloaded.
            compose.until { compose.count(hasText("1 followers · 1 following")) > 0 }
            compose.onNodeWithText("Following").assertExists()
            // The server side confirms the follow, not just the local button state.
            assertEquals(listOf(me.username), StandIn.call(other, "users.php?action=followers").getJSONArray("followers").usernames())

            compose.onNodeWithText("Message").performClick()
            compose.until { compose.count(hasText("Message ${other.username}")) > 0 }
            // Message moved to the chat, so the profile is opened again to reach Block user.
            vm.viewUserByUsername(other.username)
            compose.until { compose.count(hasText("Block user")) > 0 }
            compose.onNodeWithText("Block user").performClick()
            compose.until { compose.count(hasText("You blocked @${other.username}. Unmute them in Settings to message.")) > 0 }
            // Blocking stores the name lowercased in the same set as muting, which is why the
            // notice points to Settings.
            assertEquals(setOf(other.username.lowercase()), prefs.getStringSet("setting_muted_users", null))

            vm.openOwnFollowList(true)
            compose.until { vm.activeFollowList.value?.title == "Followers" }
            // Each list holds the other angler: they followed us at the start, and we followed
            // them above.
            assertEquals(listOf(other.username), vm.activeFollowList.value!!.users.map { it.username })
            vm.openOwnFollowList(false)
            compose.until { vm.activeFollowList.value?.title == "Following" }
            assertEquals(listOf(other.username), vm.activeFollowList.value!!.users.map { it.username })

            // The dialog is opened by setting its view-model flag directly.
            vm.activeEditProfileDialog.value = true
            compose.until { compose.count(hasText("Display Name")) > 0 }
            compose.onNode(hasText("Display Name")).performTextReplacement("Reel Deal")
            compose.onNode(hasText("Angling Bio")).performTextReplacement("Pike on the fly")
            compose.onNodeWithText("Save Profile & Banner").performScrollTo().performClick()
            compose.until { !vm.activeEditProfileDialog.value }
            val saved = StandIn.call(me, "auth.php?action=me").getJSONObject("user")
            assertEquals("Reel Deal" to "Pike on the fly", saved.getString("display_name") to saved.getString("bio"))
            // The view model's user takes the saved name as well, not only the server.
            assertEquals("Reel Deal", vm.currentUser.value?.displayName)
        }
    }

    @Test
    fun presenceHeartbeatAndOnlineList() {
        val me = StandIn.register("presence")
        val other = StandIn.register("online")
        // The heartbeat comes before sign-in, so the other angler is already online when the app
        // first reads the list.
        StandIn.call(other, "presence.php?action=heartbeat", JSONObject())
        signIn(me)
        openApp { vm ->
            // Names in the online list are matched trimmed, without '@' and in any case.
            compose.until { vm.isUserOnline(" @${other.username.uppercase()}") }
            // Seen from the other account, our app's own heartbeat has marked us online on the
            // server.
            assertTrue(me.username in StandIn.call(other, "presence.php?action=online").getJSONArray("online_users").usernames())
        }
    }
}
