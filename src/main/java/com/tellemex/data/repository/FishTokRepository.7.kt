package com.tellemex.data.repository

import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.LocationDao
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.TidePoint
import com.tellemex.data.model.TideStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Room-style DAOs back the flows; refresh methods fill them from the network and readers observe
 * the stored rows.
 */
class FishTokRepository(
    private val marketplaceDao: MarketplaceDao,
    private val locationDao: LocationDao
) {

    suspend fun refreshMarketplace() {
        withContext(Dispatchers.IO) {
            try {
                // Primary: direct fetch
                val directItems = FishTokApiClient.fetchMarketplaceDirect()
                if (directItems.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directItems.size} marketplace items from catchboard.example")
                    marketplaceDao.insertListings(directItems)
                    // Returning here skips the Retrofit fallback, so a non-empty direct fetch is
                    // the only source written on that run.
                    return@withContext
                }
                // Fallback: Retrofit endpoints
                val listingsResponse = FishTokApiClient.apiService.getMarketplaceListings()
                if (listingsResponse.isSuccessful) {
                    val body = listingsResponse.body()?.list
                    // A failed response, a null body or an empty list leaves the stored rows
                    // untouched instead of clearing them.
                    if (!body.isNullOrEmpty()) {
                        marketplaceDao.insertListings(body)
                    }
                }
                // The products call runs regardless of the listings result, and both non-empty
                // lists are inserted, so one refresh can write both sets.
                val productsResponse = FishTokApiClient.apiService.getProducts()
                if (productsResponse.isSuccessful) {
                    val prodBody = productsResponse.body()?.list
                    if (!prodBody.isNullOrEmpty()) {
                        marketplaceDao.insertListings(prodBody)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Returns the createProduct result on success, or Unit when either remote call throws; the
     * local insert has already happened in both cases.
     */
    suspend fun addListing(listing: MarketplaceListing): Any? = withContext(Dispatchers.IO) {
        // Save locally first
        marketplaceDao.insertListing(listing)
        // Push to the shared backend; a failure skips the product push as well
        try {
            FishTokApiClient.apiService.addListing(listing)
            // Also create it as a product
            FishTokApiClient.apiService.createProduct(mapOf(
                "title" to listing.title,
                "price" to listing.price,
                "category" to listing.category,
                "description" to listing.description,
                "seller" to listing.seller
            ))
        } catch (_: Exception) {
            // Unit rather than null marks a swallowed remote failure, so a caller can tell it
            // apart from a null remote result.
            Unit
        }
    }

    /**
     * Removes the row locally only; no remote delete is made, so a later refresh can bring the
     * listing back if the backend still returns it.
     */
    suspend fun deleteListing(listingId: Int) {
        withContext(Dispatchers.IO) {
            marketplaceDao.deleteListingById(listingId)
        }
    }

    // Location / Lakes
    fun getAllLakes(): Flow<List<LakeSpot>> = locationDao.getAllLakes()

    /**
     * Markets are only read here; no method in this class refreshes them.
     */
    fun getAllMarkets(): Flow<List<FishMarket>> = locationDao.getAllMarkets()

    /**
     * Exceptions are swallowed, so the caller cannot tell a failed fetch from an empty one.
     */
    suspend fun refreshLakes() {
        withContext(Dispatchers.IO) {
            try {
                // Direct fetch
                val directLakes = FishTokApiClient.fetchLakesDirect()
                // An empty direct result leaves existing lakes in place, and no fallback source is
                // tried.
                if (directLakes.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directLakes.size} lakes from catchboard.example")
                    locationDao.insertLakes(directLakes)
                }
            } catch (_: Exception) { }
        }
    }

    // Tides (static spots)
    fun getTideStations(): List<TideStation> = listOf(
        TideStation(
            1, "Hastings Beach & Pier", "East Sussex", "High Tide", "14:42", "6.8m",
            listOf(
                TidePoint("Low", "02:15", "1.1m", true),
                TidePoint("High", "08:30", "6.5m", true),
                TidePoint("Low", "14:42", "1.3m", false),
                TidePoint("High", "21:05", "6.8m", false)
            ),
            "Bass & Whiting feeding aggressively on the flooding tide 2 hours before high water near rock groynes."
        ),
        TideStation(
            2, "Eastbourne Beach & Sovereign Harbour", "East Sussex", "High Tide", "14:28", "6.9m",
            listOf(
                TidePoint("Low", "02:02", "0.9m", true),
                TidePoint("High", "08:18", "6.7m", true),
                TidePoint("Low", "14:28", "1.1m", false),
                TidePoint("High", "20:52", "7.1m", false)
            ),
            "Target Flatfish & Mackerel off the shingle banks during slack water and early ebb."
        ),
        TideStation(
            3, "Dover Admiralty Pier", "Kent", "High Tide", "15:10", "6.2m",
            listOf(
                TidePoint("Low", "02:40", "1.4m", true),
                TidePoint("High", "09:05", "6.0m", true),
                TidePoint("Low", "15:10", "1.5m", false),
                TidePoint("High", "21:38", "6.3m", false)
            ),
            "Codling & Pollack active around deep water drop-offs on strong spring tides."
        ),
        TideStation(
            4, "Brighton Marina", "East Sussex", "High Tide", "14:15", "6.4m",
            listOf(
                TidePoint("Low", "01:50", "1.2m", true),
                TidePoint("High", "08:05", "6.2m", true),
                TidePoint("Low", "14:15", "1.3m", false),
                TidePoint("High", "20:38", "6.6m", false)
            ),
            "East arm provides excellent float fishing for Garfish, Wrasse and Mullet around high tide."
        ),
        TideStation(
            5, "Camber Sands & Dungeness", "Kent / East Sussex Border", "High Tide", "14:55", "7.2m",
            listOf(
                TidePoint("Low", "02:25", "0.8m", true),
                TidePoint("High", "08:45", "7.0m", true),
                TidePoint("Low", "14:55", "1.0m", false),
                TidePoint("High", "21:18", "7.3m", false)
            ),
            "Deep water shingle at Dungeness produces Smooth-hound, Rays and Bass on night tides."
        )
    )
}
