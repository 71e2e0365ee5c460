package com.tellemex.data.api

import com.tellemex.data.model.UserProfile
import com.squareup.moshi.Json
import java.util.Locale

/**
 * DTO for the `user` object in a user-profile response.
 *
 * Numeric fields (id, followers, following) and `verified` may arrive
 * as numbers, strings or booleans, so they are kept loosely typed.
 */
data class UserDto(
    val id: Any? = null,
    val username: String? = null,
    @Json(name = "display_name") val displayName: String? = null,
    @Json(name = "name") val altName: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    @Json(name = "avatar_url") val altAvatar: String? = null,
    @Json(name = "cover_image") val coverImage: String? = null,
    val bio: String? = null,
    val followers: Any? = null,
    val following: Any? = null,
    val verified: Any? = null,
    val role: String? = null,
    val token: String? = null
) {
    fun toDomain(): UserProfile {
        // A number is truncated by toInt, so 7.9 gives 7, while "12" parses to 12 and "abc" or
        // null falls back to 1.
        val rawId = when (id) {
            is Number -> id.toInt()
            is String -> id.toIntOrNull() ?: 1
            else -> 1
        }
        val rawUsername = username?.takeIf { it.isNotBlank() } ?: "angler"
        // Tries display_name, then name, then the username with its first letter uppercased, so
        // "pike" becomes "Pike".
        val rawDisplayName = displayName?.takeIf { it.isNotBlank() }
            ?: altName?.takeIf { it.isNotBlank() }
            ?: rawUsername.replaceFirstChar { it.uppercase(Locale.ROOT) }
        // If both avatar fields are null or blank, an empty string still goes to the helper along
        // with the username.
        val rawAvatar = avatar?.takeIf { it.isNotBlank() }
            ?: altAvatar?.takeIf { it.isNotBlank() }
            ?: ""
        val resolvedAvatar = FishTokUrlHelper.resolveAvatar(rawAvatar, rawUsername)
        val resolvedCover  = FishTokUrlHelper.resolveUrl(coverImage)
        // Only true, 1, "1" or any-case "true" count as verified, so 2 or "yes" give false.
        val isVerified     = when (verified) {
            is Boolean -> verified
            is Number  -> verified.toInt() == 1
            is String  -> verified.equals("true", true) || verified == "1"
            else       -> false
        }
        // An unparsable string such as "1.2k" counts as 0.
        val followerCount  = when (followers) { is Number -> followers.toInt(); is String -> followers.toIntOrNull() ?: 0; else -> 0 }
        val followingCount = when (following) { is Number -> following.toInt(); is String -> following.toIntOrNull() ?: 0; else -> 0 }
        // email and role fall back only on null, unlike bio, so a blank email stays blank.
        return UserProfile(
            id             = rawId,
            username       = rawUsername,
            displayName    = rawDisplayName,
            email          = email ?: "$rawUsername@anglers.example",
            avatar         = resolvedAvatar,
            coverImage     = resolvedCover,
            bio            = bio?.takeIf { it.isNotBlank() } ?: "FishTok UK Angler",
            followers      = followerCount,
            following      = followingCount,
            verified       = isVerified,
            role           = role ?: "creator",
            token          = token ?: ""
        )
    }
}
