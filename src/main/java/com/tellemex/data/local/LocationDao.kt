/*
 * Declares reads of lakes and fish markets as Flows that re-emit on change, plus a batch insert
 * for lakes.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {
    /**
     * The query has no ORDER BY, so the row order is not promised.
     */
    @Query("SELECT * FROM lakes")
    fun getAllLakes(): Flow<List<LakeSpot>>

    @Query("SELECT * FROM fish_markets")
    fun getAllMarkets(): Flow<List<FishMarket>>

    /**
     * REPLACE overwrites a lake with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLakes(lakes: List<LakeSpot>)
}
