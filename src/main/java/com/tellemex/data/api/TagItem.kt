/*
 * Pairs a tag string with a count that defaults to zero.
 */
package com.tellemex.data.api

data class TagItem(
    val tag: String,
    val count: Int = 0
)
