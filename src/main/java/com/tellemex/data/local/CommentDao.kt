package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.VideoComment
import kotlinx.coroutines.flow.Flow

@Dao
interface CommentDao {
    /**
     * Newest first; re-emits on every change to the comments table.
     */
    @Query("SELECT * FROM comments WHERE videoId = :videoId ORDER BY id DESC")
    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>>

    /**
     * An id of 0 gets a fresh id; an existing id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComment(comment: VideoComment)

    /**
     * Each comment follows the insertComment rule: an id of 0 gets a fresh id and an existing id
     * overwrites its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertComments(comments: List<VideoComment>)

    /**
     * Removes only the rows of this videoId; other videos' comments stay.
     */
    @Query("DELETE FROM comments WHERE videoId = :videoId")
    suspend fun clearCommentsForVideo(videoId: Int)
}
