/*
 * Describes one category; icon defaults to "fa-fish" and count to zero when not passed.
 */
package com.tellemex.data.api

data class CategoryItem(
    val name: String,
    val search: String,
    val icon: String = "fa-fish",
    val count: Int = 0
)
