/*
 * Index lookup for content types: gets items[index], then returns contentType applied to it.
 */
package com.tellemex.ui.components

private class VideoCommentContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
