/*
 * Carries the start URL, an optional title, and the session data that both clients read.
 */
package com.tellemex.ui.components

data class InAppBrowserRequest(
    val url: String,
    val initialTitle: String? = null,
    val sessionToken: String? = null,
    val sessionUserJson: String? = null
)
