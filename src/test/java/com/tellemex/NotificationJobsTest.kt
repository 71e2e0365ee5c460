package com.tellemex

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.rows
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.MessengerAlertService
import com.tellemex.ui.viewmodel.AppTab
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Jobs 9 (notifications) and 10 (background Messenger alerts), and the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The tray records every notification the app posts, through the shadow below.
     */
    private val tray = app.getSystemService(NotificationManager::class.java)
    private val system = shadowOf(tray)
    private var started = emptyList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // Posting to the tray needs POST_NOTIFICATIONS on Android 13 and later, so it is granted
        // up front.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The channels exist before anything is posted, so the channelId checks hold.
        FishTokNotificationManager.initNotificationChannels(app)
        // The Room database outlives a test in this JVM; the centre starts empty.
        runBlocking { FishTokDatabase.getDatabase(app).notificationDao().deleteAllNotifications() }
        // This snapshot is taken before each test. The alert test checks that one of these players
        // reached STARTED.
        started = players()
    }

    /** The texts of the message alerts in the tray (server notifications' titles have no emoji). */
    private fun alerts() = system.allNotifications.filter { it.extras.getString("android.title")!!.startsWith("💬") }
        .map { it.extras.getString("android.text") }

    private fun feed(who: StandIn.Account) = StandIn.call(who, "notifications.php?action=feed").rows("notifications")
    private fun follow(fan: StandIn.Account, me: StandIn.Account) = StandIn.call(fan, "users.php?action=follow&id=${me.id}", JSONObject())

    /**
     * A sync that fetched the list before a delete reached the server writes the deleted rows back
     * (syncs only add rows), so a delete is made once no sync runs, and waited for on the server
     * without moving the main looper's clock. This runs the view model's 15-second sync now, then waits
     * until [me] has asked the stand-in for the lakes three times (signIn() once, then the start-up
     * refresh of each repository, signIn()'s and the view model's, right after its notification sync)
     * and none of the view model's coroutines is in Dispatchers.IO work (its start-up refresh, a sync)
     * or due on the main looper: its next sync is then 15 s of main-looper time away.
     */
    private fun settle(vm: FishTokViewModel, me: StandIn.Account) {
        // This runs the view model's 15-second sync that is now due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        compose.waitUntil(20_000) {
            compose.waitForIdle()
            // The view model's own jobs are searched one level down, for coroutines running on
            // Dispatchers.IO.
            StandIn.hits(me, "lakes.php") >= 3 && vm.viewModelScope.coroutineContext.job.children.none { launched ->
                launched.children.any { (it as? CoroutineScope)?.coroutineContext?.get(ContinuationInterceptor) == Dispatchers.IO }
            } && shadowOf(Looper.getMainLooper()).isIdle
        }
    }

    @Test
    fun serverNotificationsSyncIntoTheCentreAndTheSystemTray() {
        val me = StandIn.register("notif"); val fan = StandIn.register("fan")
        follow(fan, me)
        say(fan, me.id, "tight lines")
        signIn(me)
        openApp { vm ->
            compose.until { system.allNotifications.size == 2 }
            val message = feed(me).first { it.getString("type") == "MESSAGE" }
            // Server notification id N is shown under 1_000_000 + N, so id 7 becomes 1_000_007.
            // Messages go to the messages channel.
            assertEquals(FishTokNotificationManager.CHANNEL_MESSAGES, system.getNotification(1_000_000 + message.getInt("id")).channelId)
            // The follow notification goes to the general channel.
            assertEquals(FishTokNotificationManager.CHANNEL_GENERAL, system.allNotifications.single { it.channelId != FishTokNotificationManager.CHANNEL_MESSAGES }.channelId)

            // A new one arrives with the next 15-second sync.
            say(fan, me.id, "bring the landing net")
            // Moving the main looper 15 s on runs the next periodic sync.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            compose.until { system.allNotifications.size == 3 }

            compose.onNodeWithContentDescription("Notifications").performClick()
            compose.see("@${fan.username} started following you")
            compose.onNodeWithText("Mark Read").performClick()
            compose.until { vm.unreadNotificationCount.value == 0 && feed(me).all { it.getBoolean("is_read") } }

            // Without this, a sync that fetched the feed earlier could write the removed row back.
            settle(vm, me)
            compose.onNode(hasContentDescription("Remove notification") and hasParent(hasText("bring the landing net", substring = true))).performClick()
            // waitUntil does not move the main looper's clock, so no new sync starts while the
            // delete is in flight.
            compose.waitUntil(20_000) { feed(me).size == 2 }
            compose.until { compose.count(hasText("bring the landing net")) == 0 }

            // A tap goes to the notification's tab and closes the centre.
            compose.onNodeWithText("@${fan.username} started following you").performClick()
            // A follow notification leads to the HOME tab.
            compose.until { vm.currentTab.value == AppTab.HOME && !vm.activeNotificationCenter.value }

            compose.onNodeWithContentDescription("Notifications").performClick()
            // Settles again before Clear, for the same reason as before the remove.
            settle(vm, me)
            compose.onNodeWithText("Clear").performClick()
            compose.waitUntil(20_000) { feed(me).isEmpty() }
            compose.see("No notifications yet.")
        }
    }

    @Test
    fun backgroundAlertsAreSwitchedInSettingsAndAlertNewMessages() {
        val me = StandIn.register("alerts"); val pal = StandIn.register("pal")
        say(pal, me.id, "sent before the alerts were on")
        signIn(me)
        openApp {
            compose.onNodeWithContentDescription("Profile").performClick()
            // The settings rows are no semantics nodes: the switch is the one level with its label.
            fun SemanticsNode.middle() = positionInRoot.y + size.height / 2f
            val label = compose.onNodeWithText("Background message alerts").performScrollTo()
            val alertsSwitch = isToggleable() and SemanticsMatcher("beside its label") {
                // The switch's middle lies within 1 px of its label's middle.
                abs(it.middle() - label.fetchSemanticsNode().middle()) < 1f
            }
            compose.onNode(alertsSwitch).performClick()
            assertTrue(MessengerAlertService.enabled(app))
            assertEquals(MessengerAlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

            // Robolectric records the start; the service is created here as the system would.
            val controller = Robolectric.buildService(MessengerAlertService::class.java).create()
            val service = controller.get()
            // The first check takes note of the message already there without alerting it. Only
            // "fish are biting" is alerted below.
            runBlocking { service.checkOnce() }
            say(pal, me.id, "fish are biting")
            // Two more checks still give one alert, so each message is alerted once.
            runBlocking { service.checkOnce(); service.checkOnce() }
            assertEquals(listOf("fish are biting"), alerts())
            assertTrue(system.allNotifications.any { it.extras.getString("android.title") == "💬 Message from @${pal.username}" })
            assertTrue(started.any { it.state == ShadowMediaPlayer.State.STARTED })

            compose.onNode(alertsSwitch).performClick()
            assertFalse(MessengerAlertService.enabled(app))
            // Turning the switch off asks for the service to stop.
            assertEquals(MessengerAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            controller.destroy()
        }
    }

    @Test
    fun backgroundAlertsSkipMutedSendersAndFollowTheSettings() {
        val me = StandIn.register("quiet"); val pal = StandIn.register("pal"); val pest = StandIn.register("pest")
        val repository = FishTokRepository(app)
        runBlocking { repository.login(me.username, me.password) }
        // Alerts are switched on without the settings screen.
        MessengerAlertService.setEnabled(app, true)
        val controller = Robolectric.buildService(MessengerAlertService::class.java).create()
        val service = controller.get()
        // This first check takes note of what is already in the inbox.
        runBlocking { service.checkOnce() }
        // The service reads the saved session itself when the app's client holds none.
        FishTokApiClient.authToken = null
        // The name is given with "@" and in upper case, and pest's message is still skipped below.
        repository.muteUser("@${pest.username.uppercase()}")
        say(pest, me.id, "muted hello")
        say(pal, me.id, "hello")
        runBlocking { service.checkOnce() }
        assertEquals(listOf("hello"), alerts())
        // After the check, the client holds the saved session's token.
        assertEquals(repository.currentUser.value!!.token, FishTokApiClient.authToken)

        repository.updateAppSettings(UserAppSettings(messagesEnabled = false))
        say(pal, me.id, "while messages are off")
        runBlocking { service.checkOnce() }
        repository.updateAppSettings(UserAppSettings())
        runBlocking { service.checkOnce() }
        // The message sent while messages were off is never alerted, not even once they are back
        // on.
        assertEquals(listOf("hello"), alerts())
        controller.destroy()
    }

    @Test
    fun serverNotificationIdsAreOffsetAndAlertedOnce() {
        // Made before the anglers, and its start-up refresh waited for (it asks for the lakes, without a
        // session, right after its notification sync), so no sync of its own runs beside the test's.
        val lakes = StandIn.hits(null, "lakes.php")
        val repository = FishTokRepository(app)
        // Waits for this repository's start-up refresh, as the comment above explains.
        compose.until { StandIn.hits(null, "lakes.php") > lakes }
        val me = StandIn.register("dedup"); val fan = StandIn.register("fan")
        runBlocking { repository.login(me.username, me.password) }
        follow(fan, me)
        // single(): the follow is the only notification so far.
        val id = feed(me).single().getInt("id")
        runBlocking { repository.refreshServerNotifications() }
        assertNotNull(system.getNotification(1_000_000 + id))
        // Dismissed from the tray, it is not shown again by the next sync.
        tray.cancelAll()
        runBlocking { repository.refreshServerNotifications() }
        assertTrue(system.allNotifications.isEmpty())

        // One already read on the server is stored read and not alerted; with notifications
        // switched off a new one is stored unread, silently.
        say(fan, me.id, "read on another phone")
        // Marked read on the server before the app syncs it.
        StandIn.call(me, "notifications.php?action=mark-all-read", JSONObject())
        runBlocking { repository.refreshServerNotifications() }
        repository.updateAppSettings(UserAppSettings(notificationsEnabled = false))
        say(fan, me.id, "while notifications are off")
        runBlocking { repository.refreshServerNotifications() }
        assertTrue(system.allNotifications.isEmpty())
        val dao = FishTokDatabase.getDatabase(app).notificationDao()
        // The feed lists the newest first: the one sent while notifications were off is stored
        // unread, and the older one is stored read.
        assertEquals(listOf(false, true), feed(me).take(2).map { runBlocking { dao.getNotificationById(1_000_000 + it.getInt("id")) }!!.isRead })

        // Deleting a mirrored row deletes the server notification under its own id.
        runBlocking { repository.deleteNotification(1_000_000 + id) }
        assertNull(runBlocking { dao.getNotificationById(1_000_000 + id) })
        // The server's feed no longer has the notification under its own id.
        assertFalse(feed(me).any { it.getInt("id") == id })
    }
}
