/*
 * Runs the app once under Robolectric with native graphics, optionally signing in through
 * FishTokRepository before MainActivity starts. It then waits for the first screen to settle,
 * gathers every Text semantics value and draws the whole window into a PNG. Sign-in must come
 * first so the activity starts with the session already present.
 */
package com.tellemex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.repository.FishTokRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the normal test run: starts the app in its host,
 * Robolectric, against the stand-in -- signed out (AuthScreen), or signed in as -Dstart.user --
 * prints the texts the first screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Applied first (order 0); the compose rule is built from this rule, so it must stay at the
     * later order.
     */
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    @Test
    fun start() {
        // An absent or blank start.user leaves the app signed out. Otherwise getOrThrow turns a
        // failed login result into an exception, which stops the run before any screen is
        // launched.
        System.getProperty("start.user")?.takeIf { it.isNotBlank() }?.let { user ->
            val password = System.getProperty("start.password", "fishtok-seed")
            runBlocking { FishTokRepository(ApplicationProvider.getApplicationContext()).login(user, password) }.getOrThrow()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for idle again after the pause lets the recompositions caused by those
            // answers settle before anything is read.
            compose.waitForIdle()
            Thread.sleep(1500) // the first network answers
            compose.waitForIdle()
            // The unmerged tree lists each Text node on its own instead of folded into its parent.
            // A node can carry several texts, hence flatMap.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            println("== The screen shows ==\n" + texts.joinToString("\n"))
            // The cast reaches the Android view behind the compose root, and rootView widens it to
            // the whole window, so the picture covers more than the compose content.
            val root = (compose.onRoot().fetchSemanticsNode().root as ViewRootForTest).view.rootView
            // The bitmap takes the view's current size. Drawing runs inside runOnIdle, so it
            // happens on the UI thread once compose is idle.
            compose.runOnIdle {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The path is relative to the working directory. FileOutputStream throws if
                // target/ does not exist there.
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== Saved target/start-screen.png ==")
        }
    }
}
