/*
 * Holds a categories reply: success is untyped and null by default, and categories default to
 * empty.
 */
package com.tellemex.data.api

data class CategoriesResponse(
    val success: Any? = null,
    val categories: List<CategoryItem> = emptyList()
)
