/*
 * Turns loosely shaped JSON replies into lists of videos, users, marketplace listings, messages,
 * comments and lakes, and turns a login reply into one profile. Each public list parser trims the
 * text, reads a top-level array directly, or searches an object for an array under an ordered key
 * list, and otherwise treats the object as one item. Each element then goes to a private per-item
 * builder. The builder reads every field through the opt*Field helpers, which take the first
 * usable value among alternative keys, and fills defaults for the rest. Media and avatar strings
 * go through FishTokUrlHelper. The object holds no mutable state, so calls can come in any order.
 */
package com.tellemex.data.api

import android.util.Log
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Parses raw JSON strings into app models. Accepts either a top-level array,
 * an object wrapping the array under one of several known keys, or a single
 * object, and maps alternative field names onto the model fields.
 */
object FishTokRawJsonParser {
    /**
     * Log tag for every error and warning this parser writes.
     */
    private const val TAG = "FishTokJsonParser"

    /**
     * Returns the videos that parsed and never throws. Null, blank or unparseable text yields an
     * empty list. An element that fails to build is left out, and the remaining elements are still
     * returned.
     */
    fun parseVideos(rawJson: String?): List<VideoPost> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val trimmed = rawJson.trim()
        val list = mutableListOf<VideoPost>()
        try {
            // The object branch either yields an array for the shared loop below or returns from
            // the whole function. It does not fall through with a single item.
            val structureArray = when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    // Order sets precedence. With both "videos" and "data" holding non-empty
                    // arrays, only "videos" is read.
                    val keys = listOf("videos", "data", "posts", "feed", "items", "results", "list", "rows")
                    var foundArray: JSONArray? = null
                    for (k in keys) {
                        if (root.has(k) && !root.isNull(k)) {
                            val arr = root.optJSONArray(k)
                            // An empty array under an earlier key is skipped, so
                            // {"data":[],"items":[...]} reads "items". If every key is empty, or
                            // the root is an error reply, the list is empty; with no known key at
                            // all, the root itself is parsed as a single video below.
                            if (arr != null && arr.length() > 0) {
                                foundArray = arr
                                break
                            }
                        }
                    }
                    if (foundArray != null) {
                        foundArray
                    } else {
                        // Single video object fallback; an envelope without items is no video
                        val singleObj = if (isEnvelope(root, keys)) null else parseVideoObject(root)
                        if (singleObj != null) list.add(singleObj)
                        return list
                    }
                }
                else -> return emptyList()
            }

            // Elements that are not objects, such as bare strings or numbers, give a null from
            // optJSONObject and are skipped.
            for (i in 0 until structureArray.length()) {
                val obj = structureArray.optJSONObject(i) ?: continue
                parseVideoObject(obj)?.let { list.add(it) }
            }
        } catch (e: Exception) {
            // Reached mainly when the array or object constructor rejects malformed text. Whatever
            // was already added to the list is still returned.
            Log.e(TAG, "Error parsing videos JSON: ${e.message}")
        }
        return list
    }

    /**
     * Builds one VideoPost, filling every missing field with a fixed default. Returns null only if
     * an exception escapes the field reads, and logs a warning when it does.
     */
    private fun parseVideoObject(obj: JSONObject): VideoPost? {
        try {
            // The fallback id is the current clock in milliseconds modulo 100000, so it lies in
            // 0..99999. A clock ending in 1234567 gives 34567.
            val id = obj.optIntField("id", "video_id", "videoId", "post_id") ?: (System.currentTimeMillis() % 100000).toInt()
            // A missing author id becomes 1.
            val userId = obj.optIntField("user_id", "userId", "author_id") ?: 1
            
            // Author data comes either as flat fields or as a "user"/"author" sub-object
            val author = obj.optJSONObject("user") ?: obj.optJSONObject("author")
            val username = obj.optStringField("username", "user_name", "userName", "author", "creator") 
                ?: author?.optStringField("username", "name") 
                ?: "angler_uk"
                
            val avatarRaw = obj.optStringField("user_avatar", "userAvatar", "avatar", "avatar_url", "photo", "profile_picture") 
                ?: author?.optStringField("avatar", "photo", "profile_picture") 
                ?: ""
            // The username goes in with the raw avatar, so resolveAvatar gets a name even when no
            // avatar string was found.
            val userAvatar = FishTokUrlHelper.resolveAvatar(avatarRaw, username)
            val userVerified = obj.optBooleanField("user_verified", "userVerified", "verified", "is_verified") 
                ?: author?.optBooleanField("verified", "is_verified") 
                ?: false

            val title = obj.optStringField("title", "name", "caption", "heading") ?: "FishTok UK Catch"
            val description = obj.optStringField("description", "desc", "content", "text", "details") ?: ""
            // The species also feeds the default hashtag below. A post without tags or species
            // gets "#Bass".
            val fishType = obj.optStringField("fish_type", "fishType", "species", "fish", "category", "target_fish") ?: "Bass"
            val location = obj.optStringField("location", "venue", "lake", "river", "place", "spot", "region") ?: "United Kingdom"
            
            // Media paths; the thumbnail falls back to the video path
            val videoRaw = obj.optStringField("video_url", "videoUrl", "video_path", "videoPath", "video", "url", "media_url", "file", "file_url", "stream_url", "playback_url", "src", "source", "mp4") ?: ""
            // With no thumbnail key, the video path itself is used as the thumbnail source.
            val thumbRaw = obj.optStringField("thumbnail", "thumbnail_url", "thumb", "thumb_url", "image", "image_url", "cover", "cover_image", "poster", "preview", "picture") ?: videoRaw
            
            val videoUrl = FishTokUrlHelper.resolveMediaUrl(videoRaw)
            // Both paths go through the same media resolver. When both raw strings are blank, it
            // receives an empty string.
            val thumbnail = FishTokUrlHelper.resolveMediaUrl(if (thumbRaw.isNotBlank()) thumbRaw else videoRaw)
            
            // Counts accept JSON numbers or digit strings. A string like "1.2k" fails toIntOrNull,
            // so the next key is tried and the count ends at 0.
            val views = obj.optIntField("views", "view_count", "views_count", "total_views") ?: 0
            val likes = obj.optIntField("likes", "like_count", "likes_count", "total_likes") ?: 0
            val comments = obj.optIntField("comments_count", "comment_count", "comments", "replies_count", "total_comments") ?: 0
            val isLive = obj.optBooleanField("is_live", "isLive", "live", "streaming") ?: false
            // The date is kept as the raw string. It is never parsed, so any format passes through
            // unchanged.
            val createdAt = obj.optStringField("created_at", "createdAt", "date", "timestamp", "time", "uploaded_at") ?: "Recently"
            
            // Parse hashtags
            val tagsList = mutableListOf<String>()
            // An array under "tags" wins over "hashtags". A string under "tags" gives null here
            // and is handled by the else branch.
            val tagsArray = obj.optJSONArray("tags") ?: obj.optJSONArray("hashtags")
            if (tagsArray != null) {
                for (i in 0 until tagsArray.length()) {
                    // Array elements are not trimmed, but each gets a leading "#" unless it has
                    // one: ["carp","#pb"] becomes ["#carp","#pb"].
                    var t = tagsArray.optString(i)
                    if (t.isNotBlank()) {
                        if (!t.startsWith("#")) t = "#$t"
                        tagsList.add(t)
                    }
                }
            } else {
                // This branch runs only when neither key holds an array, so a comma-separated
                // string is accepted instead.
                val tString = obj.optStringField("tags", "hashtags") ?: ""
                if (tString.isNotBlank()) {
                    // "carp, uk ,," splits into "carp", " uk ", "" and ""; trimming and the empty
                    // check leave ["#carp","#uk"].
                    tString.split(",").forEach { t ->
                        var formatted = t.trim()
                        if (formatted.isNotEmpty()) {
                            if (!formatted.startsWith("#")) formatted = "#$formatted"
                            tagsList.add(formatted)
                        }
                    }
                }
            }
            // A post always has at least two tags. With the default species, these are "#Bass" and
            // "#TelleMex".
            if (tagsList.isEmpty()) {
                tagsList.add("#$fishType")
                tagsList.add("#TelleMex")
            }

            return VideoPost(
                id = id,
                userId = userId,
                username = username,
                userAvatar = userAvatar,
                userVerified = userVerified,
                title = title,
                description = description,
                fishType = fishType,
                location = location,
                tags = tagsList,
                videoUrl = videoUrl,
                thumbnail = thumbnail,
                views = views,
                likes = likes,
                commentsCount = comments,
                isLive = isLive,
                createdAt = createdAt
            )
        } catch (e: Exception) {
            // The warning is logged and null is returned, so the caller simply omits this element.
            Log.w(TAG, "Failed parsing single video post: ${e.message}")
        }
        return null
    }

    /**
     * Works like parseVideos but with its own key list. An error reply or an object holding only
     * empty arrays gives an empty list.
     */
    fun parseUsers(rawJson: String?): List<UserProfile> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val trimmed = rawJson.trim()
        val list = mutableListOf<UserProfile>()
        try {
            val structureArray = when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    // "data" sits third here, so a reply that also holds "users" or "creators"
                    // arrays reads those first.
                    val keys = listOf("users", "creators", "data", "anglers", "members", "results", "list")
                    var foundArray: JSONArray? = null
                    for (k in keys) {
                        if (root.has(k) && !root.isNull(k)) {
                            val arr = root.optJSONArray(k)
                            if (arr != null && arr.length() > 0) {
                                foundArray = arr
                                break
                            }
                        }
                    }
                    if (foundArray != null) {
                        foundArray
                    } else {
                        // A bare profile object with none of the listed keys, and no success or
                        // error field, becomes a one-element list.
                        if (!isEnvelope(root, keys)) parseUserObject(root)?.let { list.add(it) }
                        return list
                    }
                }
                else -> return emptyList()
            }

            for (i in 0 until structureArray.length()) {
                val obj = structureArray.optJSONObject(i) ?: continue
                parseUserObject(obj)?.let { list.add(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing users JSON: ${e.message}")
        }
        return list
    }

    /**
     * Public because parseAuthResponse builds its profile through this same mapping. Missing
     * values fall back to defaults, so a profile comes back for any object unless an exception
     * escapes.
     */
    fun parseUserObject(obj: JSONObject): UserProfile? {
        try {
            val id = obj.optIntField("id", "user_id", "userId") ?: 1
            // "name" serves as the last username key and also as a display-name key.
            // {"name":"Sam"} therefore gives both username and displayName "Sam".
            val username = obj.optStringField("username", "user_name", "userName", "handle", "name") ?: "angler"
            val displayName = obj.optStringField("display_name", "displayName", "name", "full_name", "angler_name") 
                ?: username.replaceFirstChar { it.uppercase(Locale.ROOT) }
            // The fallback email is built from the resolved username, so it changes whenever the
            // username does.
            val email = obj.optStringField("email", "mail") ?: "$username@catchshare.example"
            val rawAvatar = obj.optStringField("avatar", "avatar_url", "photo", "photo_url", "picture", "image", "profile_picture") ?: ""
            val avatarUrl = FishTokUrlHelper.resolveAvatar(rawAvatar, username)
            val rawCover = obj.optStringField("cover_image", "coverImage", "cover", "header_image", "banner") ?: ""
            // Covers go through resolveUrl with no username, unlike avatars, so a blank raw cover
            // is passed as an empty string.
            val coverImage = FishTokUrlHelper.resolveUrl(rawCover)
            val bio = obj.optStringField("bio", "biography", "about", "description") ?: "FishTok UK Angler"
            val followers = obj.optIntField("followers", "follower_count", "followers_count", "total_followers") ?: 0
            val following = obj.optIntField("following", "following_count", "total_following") ?: 0
            val verified = obj.optBooleanField("verified", "is_verified", "user_verified") ?: false
            val role = obj.optStringField("role", "type", "user_role", "account_type") ?: "creator"
            // The token stays null when no key holds a non-blank value. parseAuthResponse may
            // later replace it.
            val token = obj.optStringField("token", "auth_token", "jwt", "session_token", "api_token")
            
            return UserProfile(
                id = id,
                username = username,
                displayName = displayName,
                email = email,
                avatar = avatarUrl,
                coverImage = coverImage,
                bio = bio,
                followers = followers,
                following = following,
                verified = verified,
                role = role,
                token = token
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed parsing user profile: ${e.message}")
        }
        return null
    }

    /**
     * Same array search and single-object rules as parseVideos, with listing-specific keys in
     * which "listings" and "products" outrank "data".
     */
    fun parseMarketplace(rawJson: String?): List<MarketplaceListing> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val trimmed = rawJson.trim()
        val list = mutableListOf<MarketplaceListing>()
        try {
            val structureArray = when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    val keys = listOf("listings", "products", "items", "data", "results")
                    var foundArray: JSONArray? = null
                    for (k in keys) {
                        if (root.has(k) && !root.isNull(k)) {
                            val arr = root.optJSONArray(k)
                            if (arr != null && arr.length() > 0) {
                                foundArray = arr
                                break
                            }
                        }
                    }
                    if (foundArray != null) {
                        foundArray
                    } else {
                        if (!isEnvelope(root, keys)) parseMarketplaceObject(root)?.let { list.add(it) }
                        return list
                    }
                }
                else -> return emptyList()
            }

            for (i in 0 until structureArray.length()) {
                val obj = structureArray.optJSONObject(i) ?: continue
                parseMarketplaceObject(obj)?.let { list.add(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing marketplace JSON: ${e.message}")
        }
        return list
    }

    private fun parseMarketplaceObject(obj: JSONObject): MarketplaceListing? {
        try {
            val id = obj.optIntField("id", "listing_id", "product_id") ?: (System.currentTimeMillis() % 100000).toInt()
            val userId = obj.optIntField("user_id", "userId", "seller_id") ?: 1
            // "seller" is checked before "username", so a listing that has both shows the seller
            // name.
            val username = obj.optStringField("seller", "username", "seller_name", "author") ?: "angler_uk"
            val location = obj.optStringField("location", "region", "place") ?: "United Kingdom"
            val itemTitle = obj.optStringField("title", "name", "product_name") ?: "Fishing Tackle"
            // Prices are doubles and may come as numbers or numeric strings. A missing or
            // unparseable price becomes 25.0.
            val price = obj.optDoubleField("price", "cost", "amount") ?: 25.0
            val category = obj.optStringField("category", "type") ?: "tackle"
            val description = obj.optStringField("description", "desc", "details") ?: ""
            
            val rawImg = obj.optStringField("image", "image_url", "photo", "thumbnail", "thumb", "cover") ?: ""
            val imageUrl = FishTokUrlHelper.resolveUrl(rawImg)
            
            // The fallback purchase link embeds the resolved id, including a clock-derived id when
            // the listing had none.
            val buyNowUrl = obj.optStringField("buy_now_url", "buyNowUrl", "url", "link") 
                ?: "https://catchshare.example/shop.html?listing=$id"
            val status = obj.optStringField("status", "state") ?: "active"
            val rating = obj.optDoubleField("rating", "score") ?: 4.8
            
            return MarketplaceListing(
                id = id,
                userId = userId,
                seller = username,
                location = location,
                title = itemTitle,
                price = price,
                category = category,
                description = description,
                image = imageUrl,
                buyNowUrl = buyNowUrl,
                status = status,
                rating = rating
            )
        } catch (e: Exception) {
            // Listing failures are dropped without a log line, unlike the video and user builders.
            return null
        }
    }

    /**
     * Same array search and single-object rules as parseVideos. Because blank-text messages are
     * rejected, the returned list can be shorter than the source array.
     */
    fun parseMessages(rawJson: String?): List<DirectMessage> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val trimmed = rawJson.trim()
        val list = mutableListOf<DirectMessage>()
        try {
            val structureArray = when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    // "data" outranks "conversations" and the later keys, so a reply holding both
                    // arrays reads "data".
                    val keys = listOf("messages", "data", "conversations", "inbox", "chats", "items")
                    var foundArray: JSONArray? = null
                    for (k in keys) {
                        if (root.has(k) && !root.isNull(k)) {
                            val arr = root.optJSONArray(k)
                            if (arr != null && arr.length() > 0) {
                                foundArray = arr
                                break
                            }
                        }
                    }
                    if (foundArray != null) {
                        foundArray
                    } else {
                        if (!isEnvelope(root, keys)) parseMessageObject(root)?.let { list.add(it) }
                        return list
                    }
                }
                else -> return emptyList()
            }

            for (i in 0 until structureArray.length()) {
                val obj = structureArray.optJSONObject(i) ?: continue
                parseMessageObject(obj)?.let { list.add(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing messages JSON: ${e.message}")
        }
        return list
    }

    /**
     * Builds one DirectMessage. Returns null for a message whose text is missing or blank, and for
     * any exception.
     */
    private fun parseMessageObject(obj: JSONObject): DirectMessage? {
        try {
            val id = obj.optIntField("id", "message_id", "msg_id") ?: 0
            // Plain "user_id" is the last sender key, so explicit sender fields win over it.
            val fromUserId = obj.optIntField("from_user_id", "fromUserId", "sender_id", "senderId", "user_id") ?: 1
            val fromUser = obj.optStringField("from_username", "fromUsername", "sender_username", "sender", "username") ?: "angler"
            val fromRawAvatar = obj.optStringField("from_avatar", "fromAvatar", "sender_avatar", "avatar") ?: ""
            val fromAvatar = FishTokUrlHelper.resolveAvatar(fromRawAvatar, fromUser)
            
            // A missing recipient gives id 0 and an empty username, while a missing sender gives
            // id 1 and "angler".
            val toUserId = obj.optIntField("to_user_id", "toUserId", "receiver_id", "receiverId", "recipient_id") ?: 0
            val toUsername = obj.optStringField("to_username", "toUsername", "receiver_username", "receiver", "recipient") ?: ""
            val text = obj.optStringField("message", "text", "content", "body", "msg") ?: ""
            
            // The blank-text check comes after the sender avatar has been resolved, so that work
            // is done even for messages that are then dropped.
            if (text.isBlank()) return null
                
            val createdAt = obj.optStringField("created_at", "createdAt", "timestamp", "date", "time") ?: "Just now"
            val isRead = obj.optBooleanField("is_read", "isRead", "read", "seen") ?: false
            // Both listing fields stay null when absent, marking a message that is not tied to a
            // listing.
            val listingId = obj.optIntField("listing_id", "listingId", "product_id")
            val listingTitle = obj.optStringField("listing_title", "listingTitle", "product_title")
            
            return DirectMessage(
                id = id,
                fromUserId = fromUserId,
                fromUsername = fromUser,
                fromAvatar = fromAvatar,
                toUserId = toUserId,
                toUsername = toUsername,
                message = text,
                createdAt = createdAt,
                isRead = isRead,
                listingId = listingId,
                listingTitle = listingTitle
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The caller passes the video the comments belong to. Comments that carry no video id of their
     * own are assigned to it.
     */
    fun parseComments(rawJson: String?, fallbackVideoId: Int): List<VideoComment> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val trimmed = rawJson.trim()
        val list = mutableListOf<VideoComment>()
        try {
            val structureArray = when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    val keys = listOf("comments", "data", "replies", "items", "results")
                    var foundArray: JSONArray? = null
                    for (k in keys) {
                        if (root.has(k) && !root.isNull(k)) {
                            val arr = root.optJSONArray(k)
                            if (arr != null && arr.length() > 0) {
                                foundArray = arr
                                break
                            }
                        }
                    }
                    if (foundArray != null) {
                        foundArray
                    } else {
                        if (!isEnvelope(root, keys)) parseCommentObject(root, fallbackVideoId)?.let { list.add(it) }
                        return list
                    }
                }
                else -> return emptyList()
            }

            for (i in 0 until structureArray.length()) {
                val obj = structureArray.optJSONObject(i) ?: continue
                parseCommentObject(obj, fallbackVideoId)?.let { list.add(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing comments JSON: ${e.message}")
        }
        return list
    }

    private fun parseCommentObject(obj: JSONObject, fallbackVideoId: Int): VideoComment? {
        try {
            val cId = obj.optIntField("id", "comment_id") ?: 0
            // A comment lacking every video-id key gets fallbackVideoId. Fetching video 7 with
            // bare comments yields videoId 7 on each.
            val cVideoId = obj.optIntField("video_id", "videoId", "post_id") ?: fallbackVideoId
            val cUserId = obj.optIntField("user_id", "userId", "author_id") ?: 1
            val cUsername = obj.optStringField("username", "user_name", "author", "name") ?: "angler"
            val cRawAvatar = obj.optStringField("user_avatar", "avatar", "photo") ?: ""
            val cAvatar = FishTokUrlHelper.resolveAvatar(cRawAvatar, cUsername)
            val cText = obj.optStringField("text", "comment", "content", "message", "body") ?: ""
            // Comments with missing or blank text are discarded before the date is read.
            if (cText.isBlank()) return null
            val cDate = obj.optStringField("created_at", "createdAt", "timestamp", "date", "time") ?: "Recently"
            
            return VideoComment(
                id = cId,
                videoId = cVideoId,
                userId = cUserId,
                username = cUsername,
                userAvatar = cAvatar,
                text = cText,
                createdAt = cDate
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same array search and single-object rules as parseVideos, with fishery keys that all outrank
     * "data".
     */
    fun parseLakes(rawJson: String?): List<LakeSpot> {
        if (rawJson.isNullOrBlank()) return emptyList()
        val trimmed = rawJson.trim()
        val list = mutableListOf<LakeSpot>()
        try {
            val structureArray = when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    val keys = listOf("lakes", "spots", "venues", "fisheries", "data", "results")
                    var foundArray: JSONArray? = null
                    for (k in keys) {
                        if (root.has(k) && !root.isNull(k)) {
                            val arr = root.optJSONArray(k)
                            if (arr != null && arr.length() > 0) {
                                foundArray = arr
                                break
                            }
                        }
                    }
                    if (foundArray != null) {
                        foundArray
                    } else {
                        if (!isEnvelope(root, keys)) parseLakeObject(root)?.let { list.add(it) }
                        return list
                    }
                }
                else -> return emptyList()
            }

            for (i in 0 until structureArray.length()) {
                val obj = structureArray.optJSONObject(i) ?: continue
                parseLakeObject(obj)?.let { list.add(it) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing lakes JSON: ${e.message}")
        }
        return list
    }

    private fun parseLakeObject(obj: JSONObject): LakeSpot? {
        try {
            val id = obj.optIntField("id", "lake_id", "venue_id") ?: (System.currentTimeMillis() % 100000).toInt()
            val name = obj.optStringField("name", "title", "venue_name") ?: "UK Fishery"
            val region = obj.optStringField("region", "county", "location", "area") ?: "United Kingdom"
            // With no address key, the region string is reused as the address.
            val address = obj.optStringField("address", "postcode", "street") ?: region
            val description = obj.optStringField("description", "desc", "about") ?: ""
            // The ticket price stays a display string. A numeric 25 arrives as "25" because
            // optString converts numbers.
            val dayTicketPrice = obj.optStringField("day_ticket_price", "price", "ticket_price", "fee") ?: "£25 / Day"
            // Coordinates fall back to fixed values when missing or unparseable. Each axis falls
            // back on its own, so a lake may keep a real latitude with a default longitude.
            val latitude = obj.optDoubleField("latitude", "lat") ?: 52.0000
            val longitude = obj.optDoubleField("longitude", "lng", "lon") ?: -0.5000
            val rating = obj.optDoubleField("rating", "score") ?: 4.8
            
            val rawImage = obj.optStringField("image_url", "image", "photo", "thumbnail") ?: ""
            val imageUrl = FishTokUrlHelper.resolveUrl(rawImage)
            
            val fishSpecies = mutableListOf<String>()
            // As with tags, an array wins. A comma string is handled below, and neither key is
            // given a "#".
            val speciesArray = obj.optJSONArray("fish_species") ?: obj.optJSONArray("species")
            if (speciesArray != null) {
                for (i in 0 until speciesArray.length()) {
                    val s = speciesArray.optString(i)
                    if (s.isNotBlank()) fishSpecies.add(s)
                }
            } else {
                val spField = obj.optStringField("fish_species", "species") ?: ""
                if (spField.isNotBlank()) {
                    // Only split pieces are trimmed. "Carp, , Pike" yields ["Carp","Pike"] because
                    // whitespace-only pieces fail isNotBlank.
                    spField.split(",").forEach { s ->
                        if (s.isNotBlank()) fishSpecies.add(s.trim())
                    }
                }
            }
            // A lake with no usable species gets the four default names, so fishSpecies is never
            // empty.
            if (fishSpecies.isEmpty()) fishSpecies.addAll(listOf("Carp", "Pike", "Trout", "Perch"))

            val amenitiesList = mutableListOf<String>()
            // Only an array is accepted here. A missing key, or a string value, takes the else
            // branch.
            val amenitiesArray = obj.optJSONArray("amenities")
            if (amenitiesArray != null) {
                for (i in 0 until amenitiesArray.length()) {
                    val s = amenitiesArray.optString(i)
                    if (s.isNotBlank()) amenitiesList.add(s)
                }
            } else {
                // An empty amenities array stays empty, since defaults apply only when no array is
                // present.
                amenitiesList.addAll(listOf("Parking", "Tackle Shop", "Toilets"))
            }
            
            return LakeSpot(
                id = id,
                name = name,
                region = region,
                address = address,
                description = description,
                fishSpecies = fishSpecies,
                dayTicketPrice = dayTicketPrice,
                latitude = latitude,
                longitude = longitude,
                rating = rating,
                amenities = amenitiesList,
                imageUrl = imageUrl
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Parses a login/registration response into a [UserProfile].
     * The user data may sit under "user", "data" or "profile", or at the root;
     * a token found at the root or in the user object is attached to the profile.
     * Returns null if the response cannot be parsed.
     */
    fun parseAuthResponse(rawJson: String?): UserProfile? {
        if (rawJson.isNullOrBlank()) return null
        val trimmed = rawJson.trim()
        try {
            // Only object replies are considered. A top-level array or any other text returns
            // null.
            if (trimmed.startsWith("{")) {
                val root = JSONObject(trimmed)
                
                // The first key holding an object wins, with "user" checked before "data" and
                // "profile". A flat reply is read from the root itself.
                val userObj = root.optJSONObject("user") ?: root.optJSONObject("data") ?: root.optJSONObject("profile") ?: root
                // A root-level token is preferred over one inside the user object. The user-object
                // lookup checks fewer keys than the root lookup.
                val token = root.optStringField("token", "auth_token", "jwt", "session_token") ?: userObj.optStringField("token", "auth_token", "jwt")
                
                val profile = parseUserObject(userObj)
                if (profile != null) {
                    // optStringField never returns a blank string, so the copy happens whenever
                    // either lookup found a token. Otherwise any token parseUserObject read stays
                    // in place. For {"token":"abc","user":{"username":"sam"}} the result is sam
                    // with token abc.
                    return if (!token.isNullOrBlank()) profile.copy(token = token) else profile
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing auth response: ${e.message}")
        }
        return null
    }

    // --- Helper Extensions ---
    /** A reply envelope (one of [keys], or a success or error field) is never read as an item. */
    private fun isEnvelope(root: JSONObject, keys: List<String>): Boolean =
        root.has("success") || root.has("error") || keys.any { root.has(it) }

    /**
     * Returns the first key's value that is present, not JSON null, not blank and not the text
     * "null". Otherwise it returns null. Numbers and booleans come back as their text, so 42 gives
     * "42".
     */
    private fun JSONObject.optStringField(vararg keys: String): String? {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                val v = optString(key)
                // Blank values do not stop the search. {"title":"","name":"Pike"} gives "Pike".
                if (v.isNotBlank() && v != "null") return v
            }
        }
        return null
    }

    /**
     * Numbers are truncated toward zero by toInt: 3.9 gives 3. Numbers outside the Int range wrap
     * rather than fail.
     */
    private fun JSONObject.optIntField(vararg keys: String): Int? {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                val rawVal = opt(key)
                when (rawVal) {
                    is Number -> return rawVal.toInt()
                    is String -> {
                        // Only whole-number strings parse. "12" gives 12, while "12.5" or "abc"
                        // moves on to the next key.
                        val parsed = rawVal.toIntOrNull()
                        if (parsed != null) return parsed
                    }
                }
            }
        }
        return null
    }

    private fun JSONObject.optDoubleField(vararg keys: String): Double? {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                val rawVal = opt(key)
                when (rawVal) {
                    is Number -> return rawVal.toDouble()
                    is String -> {
                        val parsed = rawVal.toDoubleOrNull()
                        if (parsed != null) return parsed
                    }
                }
            }
        }
        return null
    }

    /**
     * Numbers count as true only when truncation gives exactly 1. So 1 and 1.7 are true, while 2
     * and 0.5 are false.
     */
    private fun JSONObject.optBooleanField(vararg keys: String): Boolean? {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                val rawVal = opt(key)
                when (rawVal) {
                    is Boolean -> return rawVal
                    is Number -> return rawVal.toInt() == 1
                    is String -> {
                        // Only true/false in any letter case, plus "1" and "0", are understood.
                        // Strings like "yes" fall through to the next key.
                        if (rawVal.equals("true", ignoreCase = true) || rawVal == "1") return true
                        if (rawVal.equals("false", ignoreCase = true) || rawVal == "0") return false
                    }
                }
            }
        }
        return null
    }
}
