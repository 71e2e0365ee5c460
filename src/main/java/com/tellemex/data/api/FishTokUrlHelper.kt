/*
 * Turns server-relative paths into absolute URLs and builds fallback avatar image links.
 * resolveUrl and resolveMediaUrl behave the same: null or blank input gives "", full http(s) URLs
 * pass through trimmed, and other paths get the server base prefixed. resolveAvatar uses a stored
 * avatar only when it looks like a path or URL, and otherwise builds a generated initials image
 * from the username.
 */
package com.tellemex.data.api

object FishTokUrlHelper {
    const val BASE_SERVER_URL = "https://angler-hub.example/"
    const val BASE_API_URL = "${BASE_SERVER_URL}api/"

    fun resolveUrl(path: String?): String {
        if (path.isNullOrBlank()) return ""
        val cleanPath = path.trim()
        if (cleanPath.startsWith("http://") || cleanPath.startsWith("https://")) return cleanPath
        // Only one leading slash is stripped, so "/uploads/a.jpg" becomes BASE_SERVER_URL +
        // "uploads/a.jpg".
        return BASE_SERVER_URL + cleanPath.removePrefix("/")
    }

    fun resolveAvatar(avatar: String?, username: String? = null): String {
        // A bare word such as "default" has no "/" or ".", so it falls through to the generated
        // avatar.
        if (!avatar.isNullOrBlank() && (avatar.contains("/") || avatar.contains(".") || avatar.startsWith("http"))) {
            return resolveUrl(avatar)
        }
        // A null or blank username falls back to "Angler".
        val nameToParse = username?.takeIf { it.isNotBlank() } ?: "Angler"
        // The name is form-encoded, so "Big Carp" becomes "Big+Carp" and reserved characters such
        // as "&" or "#" stay part of the name.
        val encoded = java.net.URLEncoder.encode(nameToParse, "UTF-8")
        return "https://ui-avatars.com/api/?name=$encoded&background=0D8ABC&color=fff&size=256&bold=true"
    }

    fun resolveMediaUrl(url: String?): String {
        if (url.isNullOrBlank()) return ""
        val cleanPath = url.trim()
        if (cleanPath.startsWith("http://") || cleanPath.startsWith("https://")) return cleanPath
        return BASE_SERVER_URL + cleanPath.removePrefix("/")
    }
}
