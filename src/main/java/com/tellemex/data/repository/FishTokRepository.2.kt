package com.tellemex.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.notification.FishTokSoundManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FishTokRepository(private val context: Context) {

    private val videoDao: VideoDao = FishTokDatabase.getDatabase(context).videoDao()
    private val prefs: SharedPreferences = context.getSharedPreferences("fishtok_prefs", Context.MODE_PRIVATE)
    private val _serverConfig = MutableStateFlow(ServerConfig())
    private val _onlineUsernames = MutableStateFlow<Set<String>>(emptySet())
    private val _appSettings = MutableStateFlow(
        UserAppSettings(
            messagesEnabled = prefs.getBoolean("setting_messages_enabled", true),
            callsEnabled = prefs.getBoolean("setting_calls_enabled", true),
            soundsEnabled = prefs.getBoolean("setting_sounds_enabled", true),
            biteAlarmsEnabled = prefs.getBoolean("setting_bite_alarms_enabled", true),
            notificationsEnabled = prefs.getBoolean("setting_notifications_enabled", true),
            requireFollowToMessage = prefs.getBoolean("setting_require_follow_msg", false),
            showOnlineStatus = prefs.getBoolean("setting_show_online_status", true),
            mutedUsers = prefs.getStringSet("setting_muted_users", emptySet())?.toList() ?: emptyList()
        )
    )
    /**
     * The set is copied so later edits never mutate the instance SharedPreferences returned.
     */
    private val _followedUsers = MutableStateFlow<Set<String>>(prefs.getStringSet("followed_anglers", emptySet())?.toMutableSet() ?: mutableSetOf())
    /**
     * Muted names are lowercased so lookups in isUserMuted match regardless of case; the persisted
     * list keeps whatever case it was saved with.
     */
    private val _mutedUsers = MutableStateFlow<Set<String>>(_appSettings.value.mutedUsers.map { it.lowercase() }.toMutableSet())
    val mutedUsers: StateFlow<Set<String>> = _mutedUsers.asStateFlow()

    fun updateAppSettings(settings: UserAppSettings) {
        prefs.edit {
            putBoolean("setting_messages_enabled", settings.messagesEnabled)
            putBoolean("setting_calls_enabled", settings.callsEnabled)
            putBoolean("setting_sounds_enabled", settings.soundsEnabled)
            putBoolean("setting_bite_alarms_enabled", settings.biteAlarmsEnabled)
            putBoolean("setting_notifications_enabled", settings.notificationsEnabled)
            putBoolean("setting_require_follow_msg", settings.requireFollowToMessage)
            putBoolean("setting_show_online_status", settings.showOnlineStatus)
            putStringSet("setting_muted_users", settings.mutedUsers.toSet())
        }
        _appSettings.value = settings
        _mutedUsers.value = settings.mutedUsers.map { it.lowercase() }.toSet()
        FishTokSoundManager.setSoundEnabled(settings.soundsEnabled)
    }

    fun isUserFollowed(username: String): Boolean {
        // Usernames are compared trimmed, lowercased and without a leading "@", so " @Angler" and
        // "angler" are the same user; the follow, mute and online sets all store this form.
        val normalized = username.trim().lowercase().removePrefix("@")
        return _followedUsers.value.contains(normalized)
    }

    fun isUserOnline(username: String): Boolean {
        val normalized = username.trim().lowercase().removePrefix("@")
        return _onlineUsernames.value.contains(normalized)
    }

    suspend fun refreshOnlineUsers() {
        withContext(Dispatchers.IO) {
            try {
                // The heartbeat goes out before the online list is read, so this device can appear
                // in the list it fetches. An unsuccessful response leaves the previous snapshot
                // unchanged.
                FishTokApiClient.apiService.sendPresenceHeartbeat()
                val response = FishTokApiClient.apiService.getOnlineUsers()
                if (response.isSuccessful) {
                    _onlineUsernames.value = response.body()?.users
                        ?.mapNotNull {
                            it.username?.trim()?.lowercase()?.removePrefix("@")
                        }
                        ?.toSet() ?: emptySet()
                }
            } catch (_: Exception) {
                // Keep the last online snapshot when offline.
            }
        }
    }

    fun toggleFollowUser(username: String, followingFromServer: Boolean? = null): Boolean {
        val normalized = username.trim().lowercase().removePrefix("@")
        val currentFollowedUsers = _followedUsers.value.toMutableSet()

        // A non-null server flag wins over the local toggle, so the result matches the server even
        // if local state drifted; null flips the current local membership.
        val isNowFollowed = followingFromServer ?: !currentFollowedUsers.contains(normalized)
        if (isNowFollowed) currentFollowedUsers.add(normalized)
        else currentFollowedUsers.remove(normalized)

        _followedUsers.value = currentFollowedUsers
        prefs.edit { putStringSet("followed_anglers", currentFollowedUsers) }

        // Cached video rows are rewritten off the caller's thread after the in-memory set and
        // prefs are already updated; the return value does not wait for this, and any failure here
        // is swallowed, leaving the cache stale but the follow state intact.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                videoDao.getAllVideosList()
                    .forEach { catch ->
                        if (catch.username.equals(normalized, ignoreCase = true)) {
                            videoDao.updateVideo(catch.copy(isFollowing = isNowFollowed))
                        }
                    }
            } catch (_: Exception) {
            }
        }
        return isNowFollowed
    }

    suspend fun toggleFollowById(user: UserProfile): Boolean? {
        return withContext(Dispatchers.IO) {
            ExploreDiscoveryRepository.toggleFollow(user.id, this@FishTokRepository)
        }
    }

    fun isUserMuted(username: String): Boolean {
        val normalized = username.trim().lowercase().removePrefix("@")
        return _mutedUsers.value.contains(normalized)
    }

    fun muteUser(username: String) {
        val normalized = username.trim().lowercase().removePrefix("@")
        // A blank name would otherwise add an empty entry that matches every blank lookup.
        if (normalized.isBlank()) return
        val currentMuted = _mutedUsers.value.toMutableSet()
        currentMuted.add(normalized)
        // updateAppSettings assigns the same set again; this earlier assignment only makes the
        // change visible before prefs are written.
        _mutedUsers.value = currentMuted
        updateAppSettings(_appSettings.value.copy(mutedUsers = currentMuted.toList()))
    }

    fun unmuteUser(username: String) {
        val normalized = username.trim().lowercase().removePrefix("@")
        val currentMuted = _mutedUsers.value.toMutableSet()
        currentMuted.remove(normalized)
        _mutedUsers.value = currentMuted
        updateAppSettings(_appSettings.value.copy(mutedUsers = currentMuted.toList()))
    }

    /**
     * Returns the env config response on success, or Unit from the catch branch when any call
     * throws; a failed getServerConfig still leaves the previous config in place.
     */
    suspend fun fetchServerConfig(): Any {
        return withContext(Dispatchers.IO) {
            try {
                val response = FishTokApiClient.apiService.getServerConfig()
                if (response.isSuccessful) {
                    response.body()?.let { _serverConfig.value = it }
                }
                FishTokApiClient.apiService.getEnvConfig()
            } catch (e: Exception) {
                Log.d("FishTokRepo", "Using server config: ${e.message}")
            }
        }
    }

    fun getAllVideos(): Flow<List<VideoPost>> {
        return videoDao.getAllVideos()
    }

}
