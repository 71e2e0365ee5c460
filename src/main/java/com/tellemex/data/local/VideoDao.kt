/*
 * Room data-access interface for the videos table. Both list reads sort newest first by
 * timePosted: one is a Flow that re-emits on each table change, and the other is a single suspend
 * read. Inserts replace rows on key clashes, and deletes go by id, by a set of usernames, or clear
 * the whole table.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.tellemex.data.model.VideoPost
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDao {
    @Query("SELECT * FROM videos ORDER BY timePosted DESC")
    fun getAllVideos(): Flow<List<VideoPost>>

    @Query("SELECT * FROM videos ORDER BY timePosted DESC")
    suspend fun getAllVideosList(): List<VideoPost>

    @Query("SELECT * FROM videos WHERE id = :id")
    suspend fun getVideoById(id: Int): VideoPost?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideos(videos: List<VideoPost>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideo(video: VideoPost)

    @Update
    suspend fun updateVideo(video: VideoPost)

    @Query("DELETE FROM videos WHERE id = :id")
    suspend fun deleteVideoById(id: Int)

    @Query("DELETE FROM videos WHERE username IN (:usernames)")
    suspend fun deleteVideosByUsernames(usernames: List<String>)

    @Query("DELETE FROM videos")
    suspend fun clearAllVideos()
}
