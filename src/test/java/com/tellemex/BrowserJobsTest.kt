/*
 * Drives the in-app browser dialog through the view model and the WebViewClient taken from its
 * WebView. The tests play the page's part by calling onPageFinished and shouldOverrideUrlLoading
 * by hand. The first test checks address cleanup, back and forward, closing, a one-time session
 * injection into the upload studio and the call-ended link. The second checks that a blank address
 * opens nothing, that no other origin gets the session, and that foreign schemes leave the app.
 */
package com.tellemex

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.tellemex.data.api.FishTokApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Job 20, the in-app browser. A page cannot run in Robolectric's WebView: the tests drive the
 * FishTokWebViewClient that FishTokInAppBrowserDialog gave its WebView, as the page's loads would.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest {
    /**
     * Applied before the compose rule below, which is obtained from it.
     */
    @get:Rule(order = 0)
    val startup = AppStartupRule()

    @get:Rule(order = 1)
    val compose = startup.composeRule()

    /** The browser dialog's WebView. */
    private fun webView(): WebView {
        // Lets the dialog opened by the last view-model call be composed before it is looked up.
        compose.waitForIdle()
        // A depth-first search in child order that returns the first WebView found, or null if
        // there is none.
        fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find() }
        // The latest dialog is the most recently shown one, so after the studio opens this finds
        // the studio's WebView, not the closed browser's. The double-bang fails the test if there
        // is no dialog or no WebView.
        return ShadowDialog.getLatestDialog().window!!.decorView.find()!!
    }

    /** A link the page asks to open. */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun browserOpensGoesBackAndForwardAndCloses() {
        val me = StandIn.register("browser")
        signIn(me)
        openApp { vm ->
            vm.openBrowser("  example.org/tides ", "Tide tables")
            compose.see("Tide tables")
            val web = webView()
            val client = shadowOf(web).webViewClient
            assertEquals("https://example.org/tides", shadowOf(web).lastLoadedUrl)
            // Entries pushed onto the shadow's history are what the Back and Forward buttons can
            // act on here.
            shadowOf(web).pushEntryToHistory("https://example.org/tides")
            // False means the client leaves this same-site link for the WebView to load itself.
            assertFalse(client.shouldOverrideUrlLoading(web, link("https://example.org/tides/dover#today")))
            shadowOf(web).pushEntryToHistory("https://example.org/tides/dover")
            client.onPageFinished(web, "https://example.org/tides/dover#today")
            compose.see("https://example.org/tides/dover")
            compose.onNodeWithContentDescription("Back").assertIsEnabled().performClick()
            client.onPageFinished(web, "https://example.org/tides")
            compose.onNodeWithContentDescription("Forward").assertIsEnabled().performClick()
            // Each button reached the WebView exactly once.
            assertEquals(1 to 1, shadowOf(web).goBackInvocations to shadowOf(web).goForwardInvocations)
            compose.onNodeWithContentDescription("Close").performClick()
            compose.until { vm.activeInAppBrowser.value == null }

            // The upload studio gets the session once; the call page's hang-up link closes the browser.
            vm.openUploadStudio()
            compose.see("FishTok Video Editor")
            val studio = webView()
            val studioClient = shadowOf(studio).webViewClient
            // On the first finish of the first-party studio page, the client evaluates a script
            // that stores the token and the user. The user is written as a JSON string, which is
            // why its quotes appear escaped.
            studioClient.onPageFinished(studio, "https://service.example/upload.html")
            val script = shadowOf(studio).lastEvaluatedJavascript
            assertTrue(script.startsWith("localStorage.setItem('fishtok_token', \"${FishTokApiClient.authToken}\");"))
            assertTrue(script.contains("\\\"username\\\":\\\"${me.username}\\\""))
            // The callback marks the session as handed over. The marker script then shows that the
            // next page finish evaluates nothing new.
            shadowOf(studio).lastEvaluatedJavascriptCallback.onReceiveValue(null) // the page has stored it: reload
            studio.evaluateJavascript("/* nothing since */", null)
            studioClient.onPageFinished(studio, "https://service.example/upload.html")
            assertEquals("/* nothing since */", shadowOf(studio).lastEvaluatedJavascript)
            assertTrue(studioClient.shouldOverrideUrlLoading(studio, link("fishtok://call-ended")))
            compose.until { vm.activeInAppBrowser.value == null }
        }
    }

    @Test
    fun theSessionGoesOnlyToTheFirstPartyPageAndOtherLinksLeaveTheApp() {
        signIn(StandIn.register("bridge"))
        openApp { vm ->
            vm.openBrowser("   ")
            assertNull(vm.activeInAppBrowser.value)
            vm.openLiveStudio()
            compose.see("FishTok Live Studio")
            val web = webView()
            val client = shadowOf(web).webViewClient
            // The three pages differ from the studio's origin by host, by scheme and by port. None
            // of them may receive the session script.
            for (page in listOf("https://example.org/live.html", "http://service.example/live.html", "https://service.example:8443/live.html"))
                client.onPageFinished(web, page)
            assertNull(shadowOf(web).lastEvaluatedJavascript)

            // True, and the mailto link goes to the system as an ACTION_VIEW intent, while the
            // browser keeps its own address.
            assertTrue(client.shouldOverrideUrlLoading(web, link("mailto:club@example.org")))
            val sent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "mailto:club@example.org", sent.action to sent.dataString)
            assertEquals("https://service.example/live.html", vm.activeInAppBrowser.value?.url)
        }
    }
}
