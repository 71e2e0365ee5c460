package com.tellemex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tellemex.data.model.FishTokNotification
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    /**
     * Newest first; re-emits on every change to the notifications table.
     */
    @Query("SELECT * FROM notifications ORDER BY timestamp DESC")
    fun getAllNotifications(): Flow<List<FishTokNotification>>

    /**
     * Re-emits on every change to notifications; an empty table gives 0.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE isRead = 0")
    fun getUnreadCount(): Flow<Int>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM notifications WHERE id = :id")
    suspend fun getNotificationById(id: Int): FishTokNotification?

    /**
     * An id of 0 gets a fresh id; a server notification stored again under its id replaces the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotification(notification: FishTokNotification)

    /**
     * Marks every notification read; there is no filter.
     */
    @Query("UPDATE notifications SET isRead = 1")
    suspend fun markAllAsRead()

    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM notifications WHERE id = :id")
    suspend fun deleteNotificationById(id: Int)

    @Query("DELETE FROM notifications")
    suspend fun deleteAllNotifications()
}
