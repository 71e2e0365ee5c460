package com.tellemex.data.model

import com.squareup.moshi.Json

// --- Marketplace ---
data class MarketplaceListing(
    val id: Int,

    @Json(name = "user_id")
    val userId: Int = 1,

    val seller: String,
    val location: String = "United Kingdom",
    val title: String,
    val price: Double,
    val category: String = "rods",
    val description: String = "",
    val image: String = "",

    @Json(name = "additional_images")
    val additionalImages: List<String> = emptyList(),

    @Json(name = "buy_now_url")
    val buyNowUrl: String = "",

    val status: String = "active",
    val date: String = "2026-08-06",

    var isSaved: Boolean = false,
    val rating: Double = 4.8
)
