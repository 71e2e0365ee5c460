/*
 * Category entry pairing a display name with its search key, icon name and count.
 */
package com.tellemex.data.model

data class FishingCategory(
    val name: String,
    val searchKey: String,
    val iconName: String,
    val count: Int
)
