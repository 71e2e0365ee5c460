package com.tellemex.data.repository

import android.content.Context
import android.util.Log
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.notification.FishTokNotificationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class FishTokRepository(private val context: Context) {

    private val userDao = db.userDao()
    private val listingDao = db.fishListingDao()
    private val messageDao = db.messageDao()
    private val notificationDao = db.notificationDao()

    // Backing state for the signed-in user and the app settings
    private val _currentUser = MutableStateFlow<UserProfile?>(null)
    private val _appSettings = MutableStateFlow(UserAppSettings())

    fun getAllMessages(): Flow<List<DirectMessage>> = messageDao.getAllMessages()
    fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>> = messageDao.getConversation(u1, u2)

    /**
     * Clears the cache without fetching anything; the message flows then emit an empty list.
     */
    suspend fun refreshMessages() {
        withContext(Dispatchers.IO) {
            // Drops all locally cached messages.
            messageDao.clearAllMessages()
        }
    }

    suspend fun sendMessage(fromUser: UserProfile, toUserId: Int, toUsername: String, text: String, listingId: Int? = null, listingTitle: String? = null) =
        withContext(Dispatchers.IO) {
            sendMessageInBackground(fromUser, toUserId, toUsername, text, listingId, listingTitle)
        }


    // --- Notifications ---
    fun getAllNotifications(): Flow<List<FishTokNotification>> = notificationDao.getAllNotifications()
    fun getUnreadNotificationCount(): Flow<Int> = notificationDao.getUnreadCount()

    suspend fun markNotificationsRead() =
        withContext(Dispatchers.IO) {
            notificationDao.markAllAsRead()
            // Local state is updated first and server failures are swallowed, so the UI reflects
            // the change even offline.
            try {
                FishTokApiClient.apiService.markServerNotificationsRead()
            } catch (_: Exception) {}
        }

    suspend fun deleteNotification(id: Int) {
        withContext(Dispatchers.IO) {
            notificationDao.deleteNotificationById(id)
            // Ids from 1_000_000 upwards mirror server notifications
            if (id >= 1_000_000) {
                try { FishTokApiClient.apiService.deleteServerNotification(notificationId = id - 1_000_000) } catch (_: Exception) {}
            }
        }
    }

    suspend fun clearAllNotifications() =
        withContext(Dispatchers.IO) {
            notificationDao.deleteAllNotifications()
            try {
                FishTokApiClient.apiService.clearServerNotifications()
            } catch (_: Exception) {}
        }

    /**
     * Pulls the server notifications into Room and shows an alert for new unread ones.
     */
    suspend fun refreshServerNotifications() {
        withContext(Dispatchers.IO) {
            // No signed-in user means nothing to sync, so the call returns without touching Room
            // or the network.
            if (_currentUser.value == null) return@withContext
            try {
                val response = FishTokApiClient.apiService.getServerNotifications()
                // A failed response or empty body leaves the local rows unchanged.
                if (!response.isSuccessful) return@withContext
                val body = response.body() ?: return@withContext
                for (dto in body.notifications) {
                    // Server ids are offset by 1_000_000 so they share the table with local
                    // notifications without colliding; deleteNotification subtracts the same
                    // offset to recover the server id.
                    val localId = 1_000_000 + dto.id
                    // Checked before the insert, because once the row is written every id looks
                    // existing and no alert would ever fire.
                    val existed = notificationDao.getNotificationById(localId) != null
                    val safeRead = dto.isRead
                    notificationDao.insertNotification(
                        FishTokNotification(
                            id = localId,
                            title = dto.title,
                            message = dto.message,
                            type = dto.type,
                            relatedId = dto.relatedId,
                            timestamp = dto.timestamp,
                            isRead = safeRead
                        )
                    )
                    // Alerts only for notifications first seen in this sync and still unread, so
                    // repeated refreshes do not show the same alert twice.
                    if (!existed && !safeRead && _appSettings.value.notificationsEnabled) {
                        FishTokNotificationManager.showServerAlert(
                            context,
                            dto.title,
                            dto.message,
                            dto.type,
                            dto.relatedId,
                            localId
                        )
                    }
                }
            } catch (e: Exception) {
                Log.d("FishTokRepo", "Server notification sync: ${e.message}")
            }
        }
    }

    private suspend fun postNotification(type: String, title: String, message: String, relatedId: Int) {
        // With notifications disabled, nothing is stored either, so the notification list will not
        // show these later.
        if (_appSettings.value.notificationsEnabled) {
            val n = FishTokNotification(type = type, title = title, message = message, relatedId = relatedId, timestamp = System.currentTimeMillis())
            notificationDao.insertNotification(n)
            FishTokNotificationManager.showNotification(context, n)
        }
    }
}
