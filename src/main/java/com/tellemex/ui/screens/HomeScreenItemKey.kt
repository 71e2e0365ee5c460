package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

/** Item key for a lazy list: applies the key function to the item at the index. */
private class HomeScreenItemKey(
    private val key: (UserProfile) -> Any,
    private val items: List<UserProfile>
) : (Int) -> Any {
    /**
     * Index must be within items; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
