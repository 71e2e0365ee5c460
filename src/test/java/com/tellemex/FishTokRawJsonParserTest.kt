/*
 * Feeds raw JSON text to FishTokRawJsonParser and checks what comes out. It covers which envelope
 * the rows are read from, how each field falls back across key names to defaults, and which rows
 * are dropped. Nothing here touches the network; every case is a literal string.
 */
package com.tellemex

import com.tellemex.data.api.FishTokRawJsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FishTokRawJsonParser: the envelopes the server's answers come in, and each field's fallbacks. */
@RunWith(RobolectricTestRunner::class)
class FishTokRawJsonParserTest {
    /**
     * Envelopes: a list under a known key, a bare array, or a single object read as one row.
     */
    @Test
    fun envelopesAreArraysKnownKeysOrOneObject() {
        // An empty array under an earlier key is passed over; elements that are no objects are skipped.
        assertEquals(listOf(7, 8), FishTokRawJsonParser.parseVideos("""{"data":[],"items":[{"id":7},"x",null,{"id":8}]}""").map { it.id })
        // Whitespace around a root array is accepted, and a string id under video_id is read as
        // the number 3.
        assertEquals(listOf(3), FishTokRawJsonParser.parseVideos(""" [{"video_id":"3"}] """).map { it.id })
        // No known key at all: the root is one video.
        assertEquals(listOf(9), FishTokRawJsonParser.parseVideos("""{"id":9}""").map { it.id })
        // An envelope whose list is empty, or an error reply, holds no item, whatever else it says.
        assertEquals(0, FishTokRawJsonParser.parseVideos("""{"videos":[],"id":9}""").size)
        // Each of these envelopes carries an empty list or an error, and all of them yield no rows
        // even when other fields are present.
        assertEquals(0, FishTokRawJsonParser.parseVideos("""{"success":false,"error":"Server busy"}""").size)
        assertEquals(0, FishTokRawJsonParser.parseUsers("""{"success":true,"users":[]}""").size)
        assertEquals(0, FishTokRawJsonParser.parseMarketplace("""{"success":true,"listings":[]}""").size)
        assertEquals(0, FishTokRawJsonParser.parseLakes("""{"lakes":[]}""").size)
        assertEquals(0, FishTokRawJsonParser.parseMessages("""{"messages":[],"message":"No messages yet."}""").size)
        assertEquals(0, FishTokRawJsonParser.parseComments("""{"comments":[],"message":"No comments yet."}""", 9).size)
        // Null, blank, non-JSON and truncated input each give an empty list rather than an
        // exception.
        for (raw in listOf(null, "  ", "<html>", "[{\"id\":1}")) assertEquals(raw, 0, FishTokRawJsonParser.parseVideos(raw).size)
        // Less common envelope keys are recognised for users, marketplace listings and lakes.
        assertEquals(listOf("lea"), FishTokRawJsonParser.parseUsers("""{"anglers":[{"username":"lea"}]}""").map { it.username })
        assertEquals(listOf(4), FishTokRawJsonParser.parseMarketplace("""{"products":[{"id":4}]}""").map { it.id })
        assertEquals(listOf("Heron Water"), FishTokRawJsonParser.parseLakes("""{"fisheries":[{"name":"Heron Water"}]}""").map { it.name })
    }

    @Test
    fun videoFieldsFallBackAcrossNamesAndDefaults() {
        // In the first row the top-level username wins over user.username. In the third, the
        // literal string "null" counts as missing and the default username is used.
        val (flat, nested, bare) = FishTokRawJsonParser.parseVideos("""[
            {"id":1,"username":"lea","user":{"username":"tom"},"tags":"carp, pike,,#uk","likes":3.9,"is_live":"1","comments_count":"2.5","comment_count":"4"},
            {"id":2,"user":{"username":"tom","verified":1},"tags":[5,"","#uk"],"video_url":"/v/2.mp4","is_live":"yes","live":false},
            {"id":3,"username":"null","thumbnail":"","fish_type":"Pike"}]""")
        assertEquals(listOf("lea", "tom", "angler_uk"), listOf(flat.username, nested.username, bare.username))
        // A tags string is split on commas, empty pieces are dropped and "#" is added unless
        // already there: "carp, pike,,#uk" gives #carp, #pike, #uk.
        assertEquals(listOf("#carp", "#pike", "#uk"), flat.tags)
        // The number 3.9 is cut down to 3, "1" reads as live, and comment_count's "4" is taken
        // where comments_count holds "2.5".
        assertEquals(listOf(3, 4, true), listOf(flat.likes, flat.commentsCount, flat.isLive))
        assertEquals(listOf("#5", "#uk"), nested.tags)
        assertEquals(listOf(true, false), listOf(nested.userVerified, nested.isLive))
        // The thumbnail falls back to the video.
        assertEquals(listOf("https://angler-hub.example/v/2.mp4", "https://angler-hub.example/v/2.mp4"), listOf(nested.videoUrl, nested.thumbnail))
        // With no tags, the list is built from fish_type plus "#TelleMex". An empty thumbnail with
        // no video stays empty.
        assertEquals(listOf("#Pike", "#TelleMex"), bare.tags)
        assertEquals(listOf("FishTok UK Catch", "United Kingdom", "Recently", ""), listOf(bare.title, bare.location, bare.createdAt, bare.thumbnail))
        // Without an id, one is made from the clock.
        assertTrue(FishTokRawJsonParser.parseVideos("""[{"title":"no id"}]""").single().id in 0..99999)
    }

    @Test
    fun signInAnswersTakeTheUserFromTheirEnvelopeAndTheRootToken() {
        // The root token beats the one inside the user object, and the display name is the
        // username capitalised.
        val wrapped = FishTokRawJsonParser.parseAuthResponse("""{"token":"root","user":{"id":5,"username":"lea","token":"inner"}}""")!!
        assertEquals(listOf(5, "lea", "Lea", "root"), listOf(wrapped.id, wrapped.username, wrapped.displayName, wrapped.token))
        // A blank root token is passed over, so the "jwt" inside the "profile" envelope is used.
        assertEquals("inner", FishTokRawJsonParser.parseAuthResponse("""{"token":" ","profile":{"username":"lea","jwt":"inner"}}""")!!.token)
        // An array under "data" is no user: the root is read instead.
        val root = FishTokRawJsonParser.parseAuthResponse("""{"data":[1],"username":"tom","auth_token":"t"}""")!!
        // The email is built from the username and the bio gets its default.
        assertEquals(listOf("tom", "t", "tom@catchshare.example", "FishTok UK Angler"), listOf(root.username, root.token, root.email, root.bio))
        // A root array, unparseable text, or a user object without a token give null, null and a
        // user whose token is null.
        assertNull(FishTokRawJsonParser.parseAuthResponse("""[{"username":"lea"}]"""))
        assertNull(FishTokRawJsonParser.parseAuthResponse("{broken"))
        assertNull(FishTokRawJsonParser.parseUserObject(org.json.JSONObject("{}"))!!.token)
    }

    @Test
    fun messagesCommentsListingsAndLakesKeepOnlyUsableRows() {
        val messages = FishTokRawJsonParser.parseMessages("""{"messages":[{"sender":"lea","text":" "},{"sender":"lea","body":"hi","listing_id":"4","seen":0}]}""")
        // The message with blank text is dropped. "body" stands in for the text, "4" becomes
        // listingId 4 and seen 0 means unread.
        with(messages.single()) { assertEquals(listOf(0, 1, "hi", 4, false, "Just now"), listOf(id, fromUserId, message, listingId, isRead, createdAt)) }
        assertNull(FishTokRawJsonParser.parseMessages("""[{"text":"plain"}]""").single().listingId)

        val comments = FishTokRawJsonParser.parseComments("""[{"text":"nice"},{"comment":"mine","video_id":2},{"id":3}]""", 9)
        // The comment without text is dropped. Rows without video_id take the videoId argument, 9
        // here.
        assertEquals(listOf(9 to "nice", 2 to "mine"), comments.map { it.videoId to it.text })

        val listing = FishTokRawJsonParser.parseMarketplace("""{"id":4,"cost":"12.5","seller_name":"tom"}""").single()
        // A string cost is read as 12.5, and the buy link is built from the listing's id.
        assertEquals(listOf(12.5, "tom", "https://catchshare.example/shop.html?listing=4", "active"), listOf(listing.price, listing.seller, listing.buyNowUrl, listing.status))

        val (listed, split, bare) = FishTokRawJsonParser.parseLakes("""[
            {"id":1,"fish_species":[],"amenities":[],"price":25,"lat":"51.5","region":"Kent"},
            {"id":2,"species":"Carp, ,Pike","amenities":["Cafe",""]},
            {"id":3}]""")
        assertEquals(listOf("Carp", "Pike", "Trout", "Perch"), listed.fishSpecies)
        // Here an empty species array gets the four default species, while an empty amenities
        // array stays empty; a missing longitude reads as -0.5.
        assertEquals(listOf(emptyList<String>(), "25", 51.5, -0.5, "Kent"), listOf(listed.amenities, listed.dayTicketPrice, listed.latitude, listed.longitude, listed.address))
        // A species string is split and trimmed with blanks dropped, and empty amenity entries are
        // removed.
        assertEquals(listOf(listOf("Carp", "Pike"), listOf("Cafe")), listOf(split.fishSpecies, split.amenities))
        // With no fields at all, the amenities, ticket price text and rating all take their
        // defaults.
        assertEquals(listOf(listOf("Parking", "Tackle Shop", "Toilets"), "£25 / Day", 4.8), listOf(bare.amenities, bare.dayTicketPrice, bare.rating))
    }
}
