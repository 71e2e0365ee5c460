/*
 * Covers the marketplace, lake data and background sync against the server state that StandIn
 * calls set up. The marketplace test works through MainActivity: it sets activeProductDetail and
 * activeAddListingDialog on the view model directly, then checks the inquiry in the seller's inbox
 * and the new listing both on the server and in the repository's local flow. The lakes test signs
 * in through a bare FishTokRepository and reads the lakes it stored. The sync test checks
 * WorkManager's periodic job, then starts a one-time sync and checks that the local database's
 * listings and messages were replaced from the server.
 */
package com.tellemex

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tellemex.data.api.rows
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.data.sync.FishTokSyncWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 17 (marketplace), 18 (lakes, fish markets, tide stations) and 19 (background sync). */
@RunWith(RobolectricTestRunner::class)
class MarketAndPlacesJobsTest {
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    /**
     * The application context for the tests that use FishTokRepository, WorkManager and the
     * database without an activity.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Listings as the server returns them to who, unlike getAllListings, which reads the app's
     * local copy.
     */
    private fun market(who: StandIn.Account) = StandIn.call(who, "marketplace.php?action=get-listings").rows("listings")

    @Test
    fun marketplaceListingsDetailContactAddAndDelete() {
        val me = StandIn.register("buyer"); val seller = StandIn.register("seller")
        // The seller lists the reel before the buyer's app opens; the price 45.5 is what the
        // detail screen later shows as £45.50.
        val reel = StandIn.call(seller, "marketplace.php?action=add-listing",
            JSONObject().put("title", "Centrepin reel").put("price", 45.5).put("category", "reels")).getInt("id")
        signIn(me)
        openApp { vm ->
            // The shop screen is no tab of this app: its cards set the product detail the main screen shows.
            fun listings() = runBlocking { vm.repository.getAllListings().first() }
            // Polls the local listings until the seller's reel has arrived, since the detail can
            // only be set from a loaded listing.
            compose.until { listings().any { it.id == reel } }
            vm.activeProductDetail.value = listings().single { it.id == reel }
            compose.see("£45.50")
            // performScrollTo brings the Message button into view before the click.
            compose.onNodeWithText("Message").performScrollTo().performClick()
            compose.see("Contact @${seller.username}")
            compose.onNode(hasSetTextAction() and hasText("Your Message")).performTextInput("Is it still available?")
            compose.onNodeWithText("Send Inquiry").performClick()
            // The contact dialog closing, with activeContactSeller back to null, marks the send as
            // finished.
            compose.until { vm.activeContactSeller.value == null }
            // single() needs exactly one inbox message, so a duplicated inquiry fails the test.
            val inquiry = StandIn.call(seller, "messages.php?action=inbox").rows("messages").single()
            // The inquiry carries the listing's id and title and the sender's name, each compared
            // as a string.
            assertEquals(listOf("Is it still available?", reel.toString(), "Centrepin reel", me.username),
                listOf("message", "listing_id", "listing_title", "from_username").map { inquiry.getString(it) })

            vm.activeAddListingDialog.value = true
            compose.onNode(hasSetTextAction() and hasText("Item Title")).performTextInput("Bait boat")
            compose.onNode(hasSetTextAction() and hasText("Price (£)")).performTextInput("120")
            compose.onNodeWithText("List Tackle").performClick()
            // Waits for both the dialog to close and the server to list Bait boat for this
            // account.
            compose.until { !vm.activeAddListingDialog.value && market(me).any { it.getString("title") == "Bait boat" } }
            val added = listings().single { it.title == "Bait boat" }
            // Only the title and price were typed, so rods and UK are filled in for category and
            // location without input.
            assertEquals(listOf(me.username, "rods", "UK"), listOf(added.seller, added.category, added.location))
            // Deleting removes the listing on this phone only.
            vm.deleteListing(added.id)
            compose.until { listings().none { it.id == added.id } }
        }
    }

    @Test
    fun lakesRefreshFromTheServer() {
        val repository = FishTokRepository(app)
        val me = StandIn.register("lakes")
        runBlocking { repository.login(me.username, me.password) } // signing in refreshes the lakes
        // associateBy keys the lakes by name; with a duplicate name, only the last lake would be
        // kept.
        val lakes = runBlocking { repository.getAllLakes().first() }.associateBy { it.name }
        // The species come back as a list in the server's order, and the day ticket price as
        // display text.
        assertEquals(listOf("Pike", "Perch", "Roach"), lakes.getValue("Heron Water").fishSpecies)
        assertEquals("£15 / Day", lakes.getValue("Willow Reach Fishery").dayTicketPrice)
    }

    @Test
    fun backgroundSyncIsScheduledAndRunsTheWorker() {
        // Counts the sessionless lakes.php requests made so far, so the wait below can tell when
        // the start-up refresh adds one.
        val lakes = StandIn.hits(null, "lakes.php")
        val repository = FishTokRepository(app)
        val workManager = WorkManager.getInstance(app)
        // single() expects one entry under the periodic name; not finished means it is still
        // enqueued or running.
        val periodic = workManager.getWorkInfosForUniqueWork(FishTokSyncWorker.WORK_NAME_PERIODIC).get().single()
        assertFalse(periodic.state.isFinished)
        // Fifteen minutes, the shortest repeat interval WorkManager allows.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)

        // The start-up refresh asks for the lakes, without a session, right after the inbox: once it
        // has, only the worker reads the inbox below.
        compose.until { StandIn.hits(null, "lakes.php") > lakes }
        val me = StandIn.register("sync")
        runBlocking { repository.login(me.username, me.password) }
        val seller = StandIn.register("seller")
        // Listed after the app's start-up refresh, so only the sync can bring this rod into the
        // local table.
        val rod = StandIn.call(seller, "marketplace.php?action=add-listing", JSONObject().put("title", "Feeder rod").put("price", 30)).getInt("id")
        StandIn.call(seller, "messages.php?action=send", JSONObject().put("to_user_id", me.id).put("message", "Is the rod still for sale?"))
        val dao = FishTokDatabase.getDatabase(app)
        // A made-up cached message with unrelated ids; afterwards only the server's message may
        // remain, so the inbox is replaced rather than merged.
        runBlocking { dao.messageDao().insertMessage(DirectMessage(fromUserId = 1, fromUsername = "a", toUserId = 2, toUsername = "b", message = "old", createdAt = "x")) }
        repository.syncManager.triggerImmediateSync()
        // WorkManager runs the one-time work at once: it fetches the listings, and the inbox takes
        // the cached messages' place.
        compose.until { workManager.getWorkInfosForUniqueWork(FishTokSyncWorker.WORK_NAME_ONE_TIME).get().last().state == WorkInfo.State.SUCCEEDED }
        assertTrue(runBlocking { dao.marketplaceDao().getAllListings().first().any { it.id == rod } })
        assertEquals(listOf("Is the rod still for sale?"), runBlocking { dao.messageDao().getAllMessages().first() }.map { it.message })
    }
}
