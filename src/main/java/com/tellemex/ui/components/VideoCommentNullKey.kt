/*
 * Key function that ignores its argument and always returns null.
 */
package com.tellemex.ui.components

private object VideoCommentNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
