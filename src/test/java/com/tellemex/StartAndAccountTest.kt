/*
 * Launches MainActivity itself with ActivityScenario rather than openApp, and checks the first
 * screen, channel creation and the sign-in, sign-out and registration flows with their errors. The
 * first test shows that a launch creates the notification channels. It also shows that a saved
 * session with background alerts switched on starts MessengerAlertService again at the next
 * launch. The second test enters wrong then right credentials, signs out, then registers. Sign-out
 * is checked in the UI and also in the preferences, FishTokApiClient.authToken and the offline
 * chat directory. Every screen change is waited for for up to 20 seconds, because sign-in and
 * registration go to the server.
 */
package com.tellemex

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.MessengerAlertService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 (start) and 2 (register, sign in, sign out), through MainActivity against the stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartAndAccountTest {
    /**
     * As order 0 this is the outer rule: it is set up before the compose rule built from it.
     */
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun startShowsAuthScreenOrSavedSessionAndReappliesAlerts() {
        // No channel exists yet, so the ones found after the launch must have been created by it.
        assertNull(notifications.getNotificationChannel(FishTokNotificationManager.CHANNEL_MESSAGES))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("Sign in to FishTok"), 20_000)
        }
        assertNotNull(notifications.getNotificationChannel(FishTokNotificationManager.CHANNEL_MESSAGES))
        assertNotNull(notifications.getNotificationChannel(FishTokNotificationManager.CHANNEL_FEED_ALERTS))

        // Signed in and background alerts switched on in an earlier run of the app.
        val me = StandIn.register("start")
        signIn(me)
        // Stores the alerts flag as the app would have saved it, without starting anything itself.
        MessengerAlertService.setEnabled(app, true)
        // Clears the starts recorded so far, so the check below sees only a start made by the
        // second launch.
        shadowOf(app).clearStartedServices()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasContentDescription("Profile"), 20_000)
            // The launch alone, with no switch touched, restarts the alert service.
            assertEquals(MessengerAlertService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        }
    }

    @Test
    fun signInWithErrorsSignOutAndRegister() {
        val me = StandIn.register("signin")
        val prefs = app.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
        // Where the chat list is kept for offline use; sign-out must leave it empty.
        val offlineChats = File(app.noBackupFilesDir, "offline_chat")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilAtLeastOneExists(hasText("Sign in to FishTok"), 20_000)
            // With both fields empty the button is disabled, so no request can be sent.
            compose.onNodeWithText("Sign In").assertIsNotEnabled()
            compose.onNode(hasText("Username or Email")).performTextInput(me.username)
            compose.onNode(hasText("Password")).performTextInput("not-the-password")
            compose.onNodeWithText("Sign In").performClick()
            // The wrong password keeps the auth screen up and shows the server's error.
            compose.waitUntilAtLeastOneExists(hasText("Invalid credentials"), 20_000)
            // Replaced rather than appended, or the right password would follow the wrong one.
            compose.onNode(hasText("Password")).performTextReplacement(me.password)
            compose.onNodeWithText("Sign In").performClick()
            compose.waitUntilAtLeastOneExists(hasContentDescription("Profile"), 20_000)
            assertEquals(me.username, prefs.getString("username", null))
            // The chat list has been read, so the offline copy of it exists before sign-out.
            compose.waitUntil(20_000) { offlineChats.list().orEmpty().isNotEmpty() }

            compose.onNodeWithContentDescription("Profile").performClick()
            compose.onNodeWithText("Log Out").performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasText("Sign in to FishTok"), 20_000)
            // The token and offline files may be cleared after the auth screen shows, so both are
            // waited for.
            compose.waitUntil(10_000) { FishTokApiClient.authToken == null && offlineChats.list().orEmpty().isEmpty() }
            // A default of true means a removed key would fail, so sign-out must write false.
            assertFalse(prefs.getBoolean("is_logged_in", true))
            assertNull(prefs.getString("session_token", null))
            assertNull(prefs.getString("username", null))

            // A taken name is refused; a fresh one opens the main screen.
            compose.onNodeWithText("New angler? Create an account").performClick()
            compose.onNode(hasText("Username (@handle)")).performTextInput(me.username)
            compose.onNode(hasText("Email")).performTextInput("new-${me.username}@example.org")
            compose.onNode(hasText("Password")).performTextInput("fresh-pw")
            compose.onNodeWithText("Create Account").performScrollTo().performClick()
            // The username is already taken, so registration is refused and the form stays for a
            // retry.
            compose.waitUntilAtLeastOneExists(hasText("Registration failed"), 20_000)
            compose.onNode(hasText("Username (@handle)")).performTextReplacement("new_${me.username}")
            compose.onNodeWithText("Create Account").performScrollTo().performClick()
            // The Direct Messages button shows that the new account opened the main screen.
            compose.waitUntilAtLeastOneExists(hasContentDescription("Direct Messages"), 20_000)
            assertEquals("new_${me.username}", prefs.getString("username", null))
        }
    }
}
