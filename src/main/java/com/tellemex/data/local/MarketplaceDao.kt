/*
 * Declares batch and single inserts, an update, deletes and a newest-first Flow read for the
 * marketplace_listings table.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tellemex.data.model.MarketplaceListing
import kotlinx.coroutines.flow.Flow

@Dao
interface MarketplaceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListings(listings: List<MarketplaceListing>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertListing(listing: MarketplaceListing)

    @Update
    suspend fun updateListing(listing: MarketplaceListing)

    /**
     * Newest first; re-emits on every change to the marketplace_listings table.
     */
    @Query("SELECT * FROM marketplace_listings ORDER BY id DESC")
    fun getAllListings(): Flow<List<MarketplaceListing>>

    @Query("DELETE FROM marketplace_listings WHERE id = :id")
    suspend fun deleteListingById(id: Int)

    @Query("DELETE FROM marketplace_listings")
    suspend fun clearAllListings()
}
