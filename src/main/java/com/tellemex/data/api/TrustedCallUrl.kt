/*
 * Accepts only https links to service.example's video-call page on the default port, without user
 * info or fragment; parse errors mean untrusted, and shareable cuts text from the first '#'.
 */
package com.tellemex.data.api

import java.net.URI

object TrustedCallUrl {
    fun isTrusted(value: String): Boolean {
        return runCatching {
            val url = URI(value)
            url.scheme == "https" &&
                url.host == "service.example" &&
                listOf(-1, 443).contains(url.port) &&
                url.rawUserInfo == null &&
                listOf("/video-call.html", "/video-call").contains(url.rawPath) &&
                url.rawFragment == null
        }.getOrDefault(false)
    }

    fun shareable(value: String): String = value.substringBefore('#')
}
