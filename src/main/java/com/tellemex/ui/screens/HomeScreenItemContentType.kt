package com.tellemex.ui.screens

import com.tellemex.data.model.UserProfile

/** Content type for a lazy list: applies the contentType function to the item at the index. */
private class HomeScreenItemContentType(
    private val contentType: (UserProfile) -> Any?,
    private val items: List<UserProfile>
) : (Int) -> Any? {
    /**
     * Index must be within items; the lambda may return null for items without a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
