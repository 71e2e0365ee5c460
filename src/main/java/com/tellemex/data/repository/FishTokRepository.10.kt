package com.tellemex.data.repository

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.core.app.NotificationManagerCompat
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.OfflineChatCache
import com.tellemex.data.local.UserDao
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.UserProfile
import com.tellemex.notification.MessengerAlertService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class FishTokRepository(private val context: Context) {

    /**
     * SecureSession gets this same private preferences file, so keys removed in logout are shared
     * with it.
     */
    private val prefs = context.getSharedPreferences("fishtok_session", Context.MODE_PRIVATE)
    private val secureSession = SecureSession(context, prefs)
    private val videoDao: VideoDao = FishTokDatabase.getInstance(context).videoDao()
    private val userDao: UserDao = FishTokDatabase.getInstance(context).userDao()
    private val messageDao: MessageDao = FishTokDatabase.getInstance(context).messageDao()
    private val notificationDao: NotificationDao = FishTokDatabase.getInstance(context).notificationDao()
    private val _currentUser = MutableStateFlow<UserProfile?>(null)

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Alerts are switched off before the token and caches are cleared.
        MessengerAlertService.setEnabled(context, false)
        FishTokApiClient.setAuthToken(null)
        OfflineChatCache.clear()
        secureSession.clear()
        // Removes notifications already on screen; the stored notification rows are deleted
        // separately below.
        NotificationManagerCompat.from(context).cancelAll()
        messageDao.clearAllMessages()
        notificationDao.deleteAllNotifications()
        // Drop web cookies and storage, then the stored session fields.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        // is_logged_in is written as false rather than removed, so readers see an explicit
        // logged-out state. apply() writes in the background, so the file may change after logout
        // returns.
        prefs.edit().apply {
            putBoolean("is_logged_in", false)
            remove("user_id")
            remove("username")
            remove("display_name")
            remove("email")
            remove("avatar")
            remove("cover_image")
            remove("bio")
            remove("followers")
            remove("following")
            remove("verified")
            remove("role")
            remove("auth_token")
            remove("saved_video_ids")
            remove("liked_video_ids")
            apply()
        }
        FishTokApiClient.setAuthToken(null)
        _currentUser.value = null
        // Ends with Unit so logout returns Unit rather than the value of the last assignment.
        Unit
    }

    // Account
    suspend fun updateProfile(
        displayName: String,
        bio: String,
        avatarUrl: String,
        coverUrl: String
    ) = withContext(Dispatchers.IO) {
        // With no signed-in user this returns at once and nothing is stored or sent.
        val current = _currentUser.value ?: return@withContext
        // Empty avatar or cover URLs keep the current values locally, but the request below still
        // sends the raw arguments, empty strings included.
        val updated = current.copy(
            displayName = displayName,
            bio = bio,
            avatar = avatarUrl.ifEmpty { current.avatar },
            coverImage = coverUrl.ifEmpty { current.coverImage }
        )
        // Persist locally first, then sync to the backend. The Room copy is stored without the token.
        persistUserSession(updated, updated.token)
        userDao.insertUser(updated.copy(token = null))

        try {
            FishTokApiClient.apiService.updateProfile(
                mapOf(
                    "display_name" to displayName,
                    "bio" to bio,
                    "avatar" to avatarUrl,
                    "cover_image" to coverUrl
                )
            )
        } catch (e: Exception) {
            // The local profile update stays even if the backend call fails.
        }
    }

    /**
     * Rows are matched only by username against this fixed list. Videos are deleted before their
     * users, and any failure is swallowed, so a partial purge can leave users in place.
     */
    private suspend fun purgeOldDemoDataIfPresent() {
        try {
            val usernames = listOf(
                "alan_pryce_carp",
                "sussex_coastal_cams",
                "scottish_fly_angler",
                "dungeness_deep_sea",
                "pike_hunter_uk",
                "sea_bass_dave",
                "pike_predator_uk",
                "guest_angler",
                "carp_master_uk",
                "sea_angler_dave",
                "trout_hunter",
                "predator_lures",
                "carp_queen",
                "thames_predator"
            )
            videoDao.deleteVideosByUsernames(usernames)
            userDao.deleteUsersByUsernames(usernames)
        } catch (e: Exception) {
            // Cleanup failures are ignored.
        }
    }

    private companion object
}
