/*
 * Checks FishTokUrlHelper's address rules with fixed inputs. resolveUrl and resolveMediaUrl trim
 * the input and turn null or blank into an empty string. They keep absolute http and https
 * addresses and join relative paths to the server root, with or without a leading slash.
 * resolveAvatar joins paths the same way but answers an initials image address for the value
 * "default" or for no path.
 */
package com.tellemex

import com.tellemex.data.api.FishTokUrlHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class FishTokUrlHelperTest {
    @Test
    fun urlsPassThroughOrJoinTheServerRoot() {
        assertEquals("", FishTokUrlHelper.resolveUrl(null))
        assertEquals("", FishTokUrlHelper.resolveMediaUrl("  "))
        assertEquals("https://cdn.example/a.jpg", FishTokUrlHelper.resolveUrl(" https://cdn.example/a.jpg "))
        assertEquals("http://cdn.example/v.mp4", FishTokUrlHelper.resolveMediaUrl("http://cdn.example/v.mp4"))
        assertEquals("https://angler-hub.example/img/a.jpg", FishTokUrlHelper.resolveUrl("/img/a.jpg"))
        assertEquals("https://angler-hub.example/uploads/v.mp4", FishTokUrlHelper.resolveMediaUrl(" uploads/v.mp4"))
    }

    @Test
    fun avatarsArePathsOrInitials() {
        assertEquals("https://angler-hub.example/avatars/lea.png", FishTokUrlHelper.resolveAvatar("/avatars/lea.png", "lea"))
        assertEquals("https://angler-hub.example/lea.png", FishTokUrlHelper.resolveAvatar("lea.png"))
        val initials = "&background=0D8ABC&color=fff&size=256&bold=true"
        assertEquals("https://ui-avatars.com/api/?name=Big+Carp$initials", FishTokUrlHelper.resolveAvatar("default", "Big Carp"))
        // A missing avatar with a blank name still gets an initials image, with the name Angler in
        // its place.
        assertEquals("https://ui-avatars.com/api/?name=Angler$initials", FishTokUrlHelper.resolveAvatar(null, " "))
    }
}
