package com.tellemex.ui.screens

/**
 * Maps a list index to a content type by calling contentType on the tag at that index.
 */
private class DiscoverTagsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
