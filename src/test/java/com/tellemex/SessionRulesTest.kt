/*
 * Checks how FishTokRepository restores a session from the "fishtok_auth_prefs" preferences when
 * it is constructed, and how it normalises muted and followed names. Each test writes preference
 * keys directly, then builds a fresh repository so that its constructor reads them. The assertions
 * cover the repository's state values, FishTokApiClient.authToken and the keys written back to the
 * preferences. The follow test also signs in a StandIn account, because the follow lists and the
 * id-based toggle go to the server.
 */
package com.tellemex

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.UserProfile
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.data.repository.SecureSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules jobs 1, 2, 11 and 12 rest on: the saved session, and the mute and follow names. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    @get:Rule
    val startup = AppStartupRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same file the repository reads and writes, so a key set here is what the next repository
     * built sees.
     */
    private val prefs = app.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)

    @Test
    fun savedSessionIsRestoredOnlyWithItsTokenAndNotAfterLogout() = runBlocking {
        val me = StandIn.register("restore")
        // A session holding only the old plaintext token starts signed out and drops that key.
        prefs.edit().putBoolean("is_logged_in", true).putString("username", me.username).putString("auth_token", me.token).commit()
        // Construction alone performs the restore: is_logged_in is true, but there is no secure
        // session behind it.
        assertNull(FishTokRepository(app).currentUser.value)
        assertNull(FishTokApiClient.authToken)
        // The default of true means a removed is_logged_in key would fail this check too, so the
        // restore must have written it as false.
        assertFalse(prefs.getBoolean("is_logged_in", true) || prefs.contains("auth_token"))

        // Restoring takes both a token saved through SecureSession and the is_logged_in flag.
        SecureSession(app, prefs).save(me.token)
        prefs.edit().putBoolean("is_logged_in", true).commit()
        val repo = FishTokRepository(app)
        assertEquals(me.username to me.token, repo.currentUser.value?.let { it.username to it.token })
        assertEquals(me.token, FishTokApiClient.authToken)

        repo.logout()
        // Logout must clear the secure store itself, not just the repository's state, or the next
        // construction below would sign in again.
        assertNull(SecureSession(app, prefs).read())
        assertNull(FishTokRepository(app).currentUser.value)
    }

    @Test
    fun mutedNamesAreNormalised() {
        prefs.edit().putStringSet("setting_muted_users", setOf("Pike_Pro")).commit()
        val repo = FishTokRepository(app)
        // Matching ignores the spaces, the '@' and the case on both sides: the stored "Pike_Pro"
        // matches " @PIKE_PRO".
        assertTrue(repo.isUserMuted(" @PIKE_PRO"))
        repo.muteUser("  @Carp_King ")
        repo.muteUser(" @ ") // nothing is left of it once trimmed: ignored
        // The name stored in mixed case comes back lowercased, so names are normalised when read
        // as well as when written.
        assertEquals(setOf("pike_pro", "carp_king"), repo.mutedUsers.value)
        repo.unmuteUser("Pike_Pro") // as the settings list shows the stored name
        // Unmuting writes through to the saved set and to appSettings, as the next two checks
        // show.
        assertEquals(setOf("carp_king"), prefs.getStringSet("setting_muted_users", null))
        assertEquals(listOf("carp_king"), repo.appSettings.value.mutedUsers)
    }

    @Test
    fun followNamesAreNormalisedAndTheServerAnswerWins() = runBlocking {
        prefs.edit().putStringSet("followed_anglers", setOf("Nia_Flyline")).commit()
        val repo = FishTokRepository(app)
        assertTrue(repo.isUserFollowed("@nia_flyline"))
        assertTrue(repo.toggleFollowUser(" @Lea_Carper "))
        // With followingFromServer = true the result is the server's answer, so a second toggle
        // still leaves the angler followed.
        assertTrue(repo.toggleFollowUser("lea_carper", followingFromServer = true))
        // Any spelling of the same name toggles the single normalised entry off.
        assertFalse(repo.toggleFollowUser("LEA_CARPER"))
        assertEquals(setOf("nia_flyline"), prefs.getStringSet("followed_anglers", null))
        // Signed out, the server refuses the own lists.
        assertEquals("Unable to load followers.", repo.getOwnFollowUsers(true).exceptionOrNull()?.message)

        val me = StandIn.register("follows")
        val other = StandIn.register("followed")
        repo.login(me.username, me.password).getOrThrow()
        // Toggling yourself returns null and never adds your own name to the followed set.
        assertNull(repo.toggleFollowById(UserProfile(id = me.id, username = me.username)))
        assertFalse(repo.isUserFollowed(me.username))
        // Only the id is known: the name is looked up before it joins the followed set.
        assertEquals(true, repo.toggleFollowById(UserProfile(id = other.id)))
        assertTrue(repo.isUserFollowed(other.username.uppercase()))
    }
}
