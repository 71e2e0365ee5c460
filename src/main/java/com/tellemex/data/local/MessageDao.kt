/*
 * Room queries for direct messages: two observable flows for reading, plus suspend writes that
 * replace rows on key conflict, mark a receiver's messages read and empty the table.
 */
package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.tellemex.data.model.DirectMessage

import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM direct_messages ORDER BY timestamp DESC")
    fun getAllMessages(): Flow<List<DirectMessage>>

    /**
     * Matches both directions, so getConversation(3, 7) and getConversation(7, 3) return the same
     * rows.
     */
    @Query("SELECT * FROM direct_messages WHERE (senderId = :u1 AND receiverId = :u2) OR (senderId = :u2 AND receiverId = :u1) ORDER BY timestamp ASC")
    fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<DirectMessage>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: DirectMessage)

    /**
     * Affects every sender's messages to userId.
     */
    @Query("UPDATE direct_messages SET isRead = 1 WHERE receiverId = :userId")
    suspend fun markAllAsRead(userId: Int)

    @Query("DELETE FROM direct_messages")
    suspend fun clearAllMessages()
}
