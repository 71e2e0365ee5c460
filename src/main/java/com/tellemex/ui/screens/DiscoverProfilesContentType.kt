/*
 * Maps a list index to a content type by applying the per-profile function to the profile at that
 * index.
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

private class DiscoverProfilesContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
