/*
 * Maps a list index to an item key by applying the per-profile key function to items[index].
 */
package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

private class DiscoverProfilesKey(
    private val key: (UserProfile) -> Any,
    private val items: List<UserProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
