package com.tellemex

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.tellemex.data.api.rows
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.data.sync.FishTokSyncWorker
import com.tellemex.ui.viewmodel.AppTab
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** [who] publishes a video titled [title] (a file is not needed for the feed); its id. */
internal fun publish(who: StandIn.Account, title: String) = StandIn.call(who, "videos.php?action=create",
    JSONObject().put("title", title).put("fish_type", "Carp").put("video_url", "https://angler-hub.example/uploads/videos/clip.mp4")).getInt("video_id")

/** The ids of the videos [who] liked (action "liked") or saved ("saved") on the stand-in. */
private fun marked(who: StandIn.Account, action: String) =
    StandIn.call(who, "videos.php?action=$action").getJSONArray("video_ids").let { a -> List(a.length()) { a.getInt(it) } }

/** Job 14 (the feed on HomeScreen) and the repository's merge of server and local like/save/follow state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp") // a taller screen: the default one leaves the card's last buttons no room
class FeedJobsTest {
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun feedLoadsRefreshesAndItsCardActionsReachTheServer() {
        val me = StandIn.register("feed"); val star = StandIn.register("star")
        // Published before sign-in, so the first feed load shows it.
        publish(star, "Dawn carp")
        signIn(me)
        openApp { vm ->
            vm.selectTab(AppTab.HOME)
            compose.see("Dawn carp")
            // The card's tackle ads step on every 3 s; once the row goes no further they start
            // again, so the first category, scrolled out of view, comes back.
            val firstShown = List(12) { compose.mainClock.advanceTimeBy(3000); compose.count(hasText("Carp Tackle")) > 0 }
            // Dropping the leading shown steps and then the hidden ones leaves something only if
            // it came back. Example: [T,T,F,F,T] becomes [F,F,T], then [T].
            assertTrue(firstShown.dropWhile { it }.dropWhile { !it }.isNotEmpty())
            // Published after the feed loaded, so only a refresh can show it.
            val id = publish(star, "Evening pike")
            // A pull on the feed (from the top-anglers row: the pager takes the drags on a video)
            // enqueues the immediate background sync and refreshes the videos.
            fun syncs() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(FishTokSyncWorker.WORK_NAME_ONE_TIME).get().map { it.id }
            // Start-up has already enqueued syncs; only an id not in this snapshot comes from the
            // pull.
            val before = syncs()
            // The pull is an 800 px drag down from the centre of the first top-anglers entry.
            compose.onAllNodesWithText("@lea_carper").onFirst().performTouchInput { swipeDown(centerY, centerY + 800f) }
            compose.see("Evening pike")
            assertTrue(syncs().any { it !in before })

            compose.onNodeWithText("Evening pike").performTouchInput { doubleClick() }
            // The like must reach the server and the card must show a count of 1.
            compose.until { id in marked(me, "liked") && compose.count(hasText("1")) > 0 }
            // Another double tap on the liked post shows the heart again and keeps the like (checked last).
            compose.onNodeWithText("Evening pike").performTouchInput { doubleClick() }
            compose.onNodeWithText("Save").performClick()
            compose.see("Saved")
            compose.onNodeWithText("+ Follow").performClick()
            compose.see("Following")
            // Only the liked video is saved; the first video stays unsaved.
            assertEquals(listOf(id), marked(me, "saved"))
            // Following from the card makes me the star's only follower.
            assertEquals(me.id, StandIn.call(star, "users.php?action=followers").rows("followers").single().getInt("id"))

            // The comment button's description is its count, now the only "0" on the card.
            compose.onNodeWithContentDescription("0").performClick()
            compose.see("No comments yet. Be the first angler to comment.")
            // The comments sheet has a single text field.
            compose.onNode(hasSetTextAction()).performTextInput("What bait?")
            compose.onNodeWithContentDescription("Send").performClick()
            // The new comment shows under my name once posted.
            compose.see("@${me.username}")
            assertEquals("What bait?", StandIn.call(star, "videos.php?action=comments&id=$id").rows("comments").single().getString("text"))
            compose.onNodeWithContentDescription("Close").performClick()

            compose.onNodeWithText("Share").performClick()
            compose.see("https://videos.example/watch?v=$id")
            compose.onNodeWithText("Copy Link").performClick()
            compose.see("Link Copied")
            // The copied clip holds the same link as the share sheet.
            assertEquals("https://videos.example/watch?v=$id", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
            compose.onNodeWithText("Close").performClick()

            compose.onNodeWithContentDescription("Report harmful content").performClick()
            compose.see("Report harmful content")
            compose.onNode(hasSetTextAction()).performTextInput("Not a real catch")
            compose.onNodeWithText("Send report").performClick()
            compose.see("Report received")
            compose.onNodeWithText("Done").performClick()

            // The name under the video (the last "@star": the top-anglers row above may show it too).
            compose.onAllNodesWithText("@${star.username}").onLast().performTouchInput { click(centerLeft) } // not on its Follow pill
            compose.until { vm.selectedUserProfile.value?.username == star.username }
            // The follow made on the card counts on the profile.
            compose.see("1 followers · 0 following")
            // The second double tap did not undo the like.
            assertTrue(id in marked(me, "liked"))
        }
    }

    @Test
    fun serverStateIsMergedIntoTheCachedFeedAndLocalTogglesFollowTheServer() {
        // Made first, so its own start-up sync is over before the videos below exist.
        val repository = FishTokRepository(app)
        val me = StandIn.register("merge"); val star = StandIn.register("star")
        val liked = publish(star, "Liked elsewhere"); val plain = publish(star, "Left alone")
        // From another phone: a like, a bookmark and a follow.
        StandIn.call(me, "videos.php?action=like&id=$liked", JSONObject())
        StandIn.call(me, "videos.php?action=bookmark&id=$liked", JSONObject())
        StandIn.call(me, "users.php?action=follow&id=${star.id}", JSONObject())
        // Login pulls the server's likes, bookmarks and follows into the cached videos.
        runBlocking { repository.login(me.username, me.password) }
        fun row(id: Int) = runBlocking { repository.videoDao.getVideoById(id)!! }
        // The follow is on the author, so it marks every one of the star's videos.
        with(row(liked)) { assertTrue(isLiked && isSaved && isFollowing) }
        with(row(plain)) { assertTrue(!isLiked && !isSaved && isFollowing) }

        // Unliked and unfollowed elsewhere: the next refresh takes the server's word over the cache.
        StandIn.call(me, "videos.php?action=like&id=$liked", JSONObject())
        // The second follow call unfollows.
        StandIn.call(me, "users.php?action=follow&id=${star.id}", JSONObject())
        runBlocking { repository.refreshVideos() }
        with(row(liked)) { assertTrue(!isLiked && isSaved && !isFollowing) }

        // A like the server refuses (the video is gone) leaves the card as it was.
        StandIn.call(star, "videos.php?action=delete&id=$plain", JSONObject())
        // The like is refused because the video was deleted; the count stays 0.
        runBlocking { repository.toggleLike(row(plain)) }
        with(row(plain)) { assertTrue(!isLiked && likes == 0) }

        // Followed here only, not on the server: the toggle follows what the server answers
        // (now following) instead of flipping the local state to unfollowed.
        repository.toggleFollowUser("@${star.username.uppercase()}", true)
        runBlocking { repository.toggleFollow(row(liked)) }
        assertTrue(repository.isUserFollowed(star.username))
        // The server now holds exactly one follower: me.
        assertEquals(me.id, StandIn.call(star, "users.php?action=followers").rows("followers").single().getInt("id"))

        // Signed out, likes stay on this phone, and an unlike never goes below zero.
        runBlocking { repository.logout() }
        // The row claims a like with 0 likes; the unlike leaves 0, not -1.
        runBlocking { repository.toggleLike(row(plain).copy(isLiked = true, likes = 0)) }
        with(row(plain)) { assertFalse(isLiked); assertEquals(0, likes) }
        // Signed out, a like is kept locally and counts 1.
        runBlocking { repository.toggleLike(row(plain)) }
        with(row(plain)) { assertTrue(isLiked); assertEquals(1, likes) }
    }
}
