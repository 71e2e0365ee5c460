/*
 * Plain JVM checks of the two pure rules that calls rely on. Each case passes its input as the
 * assertion message, so a failure names the string that broke the rule.
 */
package com.tellemex

import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.ui.components.missedCallParts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules calls rest on: missed-call messages (missedCallParts) and trusted call pages (TrustedCallUrl). */
class CallRulesTest {
    @Test
    fun missedCallPartsReadsOnlyAWholeWellFormedMarker() {
        // Both well-formed kinds are read, and a 100-character reason is still accepted.
        assertEquals("voice" to "No answer", missedCallParts("[[MISSED_CALL:voice:No answer]]"))
        assertEquals("video" to "x".repeat(100), missedCallParts("[[MISSED_CALL:video:${"x".repeat(100)}]]"))
        // Rejected: text before the marker, an unknown kind, an empty reason, a 101-character
        // reason, a "]" or a newline inside the reason.
        listOf(
            "call me [[MISSED_CALL:voice:No answer]]", "[[MISSED_CALL:audio:No answer]]", "[[MISSED_CALL:voice:]]",
            "[[MISSED_CALL:voice:${"x".repeat(101)}]]", "[[MISSED_CALL:voice:a]b]]", "[[MISSED_CALL:voice:a\nb]]",
        ).forEach { assertNull(it, missedCallParts(it)) }
    }

    @Test
    fun onlyTheFirstPartyCallPageIsTrusted() {
        // An explicit :443 counts as the default port, and the path may omit .html.
        listOf("https://service.example/video-call.html?room=abc", "https://service.example:443/video-call?room=abc")
            .forEach { assertTrue(it, TrustedCallUrl.isTrusted(it)) }
        // Rejected: http, another host or port, user info, any fragment, another page, a
        // percent-encoded or spaced path, and an empty string.
        listOf(
            "http://service.example/video-call.html", "https://calls.example/video-call.html",
            "https://service.example:8443/video-call.html", "https://me@service.example/video-call.html",
            "https://service.example/video-call.html#token=x", "https://service.example/live.html",
            "https://service.example/%76ideo-call.html", "https://service.example/video call.html", "",
        ).forEach { assertFalse(it, TrustedCallUrl.isTrusted(it)) }
    }
}
