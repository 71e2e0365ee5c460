/*
 * Marketplace reply whose items may arrive under any of three keys.
 */
package com.tellemex.data.api

import com.tellemex.data.model.MarketplaceListing

data class MarketplaceResponse(
    val success: Any? = null,
    val listings: List<MarketplaceListing>? = null,
    val products: List<MarketplaceListing>? = null,
    val data: List<MarketplaceListing>? = null,
    val message: String? = null
) {
    /**
     * Takes the first non-null list, so an empty listings hides non-empty products.
     */
    fun getList(): List<MarketplaceListing> {
        return listings ?: products ?: data ?: emptyList()
    }
}
