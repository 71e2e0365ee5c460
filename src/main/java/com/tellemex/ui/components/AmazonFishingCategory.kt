package com.tellemex.ui.components

import android.net.Uri

/**
 * This type describes one shop category shown in the UI.
 */
data class AmazonFishingCategory(
    val id: String,
    val name: String,
    val emoji: String,
    val searchQuery: String,
    val highlightPrice: String? = null
) {
    // Amazon search link for this category, with the affiliate tag appended
    val affiliateUrl: String
        get() = "https://www.amazon.co.uk/s?k=${Uri.encode(searchQuery)}&tag=YOUR_AFFILIATE_TAG"
}
