package com.tellemex.ui.screens

/**
 * Maps a list index to a key by calling key on the tag at that index.
 */
private class DiscoverTagsKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
