/*
 * Index lookup for keys: gets items[index], then returns key applied to it, never null.
 */
package com.tellemex.ui.components

private class VideoCommentKeyItems(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
