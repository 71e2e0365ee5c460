package com.tellemex.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.local.CommentDao
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.local.LocationDao
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.OfflineChatCache
import com.tellemex.data.local.UserDao
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.sync.FishTokSyncManager
import com.tellemex.data.sync.NetworkMonitor
import com.tellemex.notification.FishTokSoundManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the local database DAOs, the saved sign-in session and the app-wide state flows, and starts
 * background loading as soon as it is constructed.
 */
class FishTokRepository(private val context: Context) {

    private companion object {
        const val SERVER_NOTIFICATION_ID_OFFSET = 1000000
    }

    private val db = FishTokDatabase.getDatabase(context)
    internal val videoDao: VideoDao = db.videoDao()
    internal val commentDao: CommentDao = db.commentDao()
    private val marketplaceDao: MarketplaceDao = db.marketplaceDao()
    private val locationDao: LocationDao = db.locationDao()
    private val messageDao: MessageDao = db.messageDao()
    private val notificationDao: NotificationDao = db.notificationDao()
    internal val userDao: UserDao = db.userDao()

    val networkMonitor = NetworkMonitor(context)
    val syncManager = FishTokSyncManager(context)

    private val prefs: SharedPreferences = context.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
    private val secureSession = SecureSession(context)

    private val _serverConfig = MutableStateFlow(ServerConfig())
    val serverConfig: StateFlow<ServerConfig> = _serverConfig.asStateFlow()

    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    val liveStreams: StateFlow<List<LiveStream>> = _liveStreams.asStateFlow()

    private val _topAnglers = MutableStateFlow<List<UserProfile>>(emptyList())
    val topAnglers: StateFlow<List<UserProfile>> = _topAnglers.asStateFlow()

    private val _onlineUsernames = MutableStateFlow<Set<String>>(emptySet())
    val onlineUsernames: StateFlow<Set<String>> = _onlineUsernames.asStateFlow()

    // Session live flows
    internal val _currentUser = MutableStateFlow<UserProfile?>(null)
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()

    /**
     * Property initializers run in declaration order, so prefs (declared above) must stay before
     * this and the next two loaders, or they would read an uninitialized field.
     */
    private val _appSettings = MutableStateFlow(loadAppSettings())
    val appSettings: StateFlow<UserAppSettings> = _appSettings.asStateFlow()

    private val _followedUsers = MutableStateFlow(loadFollowedUsers())
    val followedUsers: StateFlow<Set<String>> = _followedUsers.asStateFlow()

    private val _mutedUsers = MutableStateFlow(loadMutedUsers())
    val mutedUsers: StateFlow<Set<String>> = _mutedUsers.asStateFlow()

    val isOnline: Flow<Boolean> = networkMonitor.isOnline()

    init {
        OfflineChatCache.initialize(context)
        loadSavedUserSession()
        // By the time init runs, _appSettings is already set from preferences, so the sound
        // setting matches what was saved.
        FishTokSoundManager.setSoundEnabled(_appSettings.value.soundsEnabled)

        // Schedule background periodic syncing
        syncManager.schedulePeriodicSync()

        // Purge old demo data, then pre-fetch data from the server
        CoroutineScope(Dispatchers.IO).launch {
            // All of these run one after another in a single coroutine, so the purge finishes
            // before any server data is fetched, and each refresh starts only when the previous
            // one returns.
            purgeOldDemoDataIfPresent()
            fetchServerConfig()
            fetchTopCreators()
            refreshOnlineUsers()
            refreshVideos()
            refreshMarketplace()
            refreshMessages()
            refreshServerNotifications()
            refreshLakes()
            fetchLiveStreams()
        }

        // Listen to network status changes to auto-sync
        CoroutineScope(Dispatchers.IO).launch {
            // Runs for the life of the scope; every time the network reports online, a sync is
            // triggered and the shared lists are refreshed.
            networkMonitor.isOnline().collect { online ->
                if (online) {
                    syncManager.triggerManualSync()
                    fetchServerConfig()
                    fetchTopCreators()
                    refreshOnlineUsers()
                    fetchLiveStreams()
                }
            }
        }
    }

    private fun loadSavedUserSession() {
        // Defaults to false, so a fresh install with no saved preferences starts signed out with
        // no auth token.
        if (!prefs.getBoolean("is_logged_in", false)) {
            _currentUser.value = null
            FishTokApiClient.setAuthToken(null)
            return
        }
        val user = UserProfile(
            id = prefs.getInt("user_id", 1),
            username = prefs.getString("username", "") ?: "",
            displayName = prefs.getString("display_name", "Angler") ?: "Angler",
            email = prefs.getString("email", "") ?: "",
            avatar = prefs.getString("avatar", "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400&auto=format&fit=crop&q=80")
                ?: "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400&auto=format&fit=crop&q=80",
            coverImage = prefs.getString("cover_image", "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=1200&auto=format&fit=crop&q=80")
                ?: "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?w=1200&auto=format&fit=crop&q=80",
            bio = prefs.getString("bio", "Avid UK Angler on FishTok • Specimen Hunter • Catch & Release")
                ?: "Avid UK Angler on FishTok • Specimen Hunter • Catch & Release",
            followers = prefs.getInt("followers", 0),
            following = prefs.getInt("following", 0),
            verified = prefs.getBoolean("verified", false),
            role = prefs.getString("role", "angler") ?: "angler",
            token = secureSession.read()
        )
        val token = user.token
        // A session without a token counts as signed out. The flag is cleared and any old
        // plaintext token key is removed, so the next launch skips straight to the signed-out
        // path.
        if (token.isNullOrBlank()) {
            prefs.edit().putBoolean("is_logged_in", false).remove("auth_token").apply()
            _currentUser.value = null
            FishTokApiClient.setAuthToken(null)
            return
        }
        _currentUser.value = user
        FishTokApiClient.setAuthToken(token)
    }

    internal fun persistUserSession(user: UserProfile, token: String?) {
        // A session token is mandatory. If the server did not return one the caller
        // must treat the sign-in as failed.
        val resolvedToken = token ?: user.token
        if (resolvedToken.isNullOrBlank()) {
            throw IllegalStateException("The server did not return a valid session. Please sign in again.")
        }
        // The token goes to the secure session store; everything else in plain preferences.
        secureSession.save(resolvedToken)
        prefs.edit().apply {
            putBoolean("is_logged_in", true)
            putInt("user_id", user.id)
            putString("username", user.username)
            putString("display_name", user.displayName)
            putString("email", user.email)
            putString("avatar", user.avatar)
            putString("cover_image", user.coverImage)
            putString("bio", user.bio)
            putInt("followers", user.followers)
            putInt("following", user.following)
            putBoolean("verified", user.verified)
            putString("role", user.role)
            remove("auth_token") // remove any plaintext token left in preferences
            apply()
        }
        // The copy carries the resolved token even when the passed profile had none, keeping
        // currentUser and the API client in step.
        _currentUser.value = user.copy(token = resolvedToken)
        FishTokApiClient.setAuthToken(resolvedToken)
    }

    // --- User Options & Settings Management ---

    private fun loadAppSettings(): UserAppSettings {
        // Every setting defaults to enabled when it has never been saved.
        return UserAppSettings(
            messagesEnabled = prefs.getBoolean("setting_messages_enabled", true),
            callsEnabled = prefs.getBoolean("setting_calls_enabled", true),
            soundsEnabled = prefs.getBoolean("setting_sounds_enabled", true),
            biteAlarmsEnabled = prefs.getBoolean("setting_bite_alarms_enabled", true),
            notificationsEnabled = prefs.getBoolean("setting_notifications_enabled", true),
            moderateIncomingDm = prefs.getBoolean("setting_require_follow_msg", true),
            showOnlineStatus = prefs.getBoolean("setting_show_online_status", true),
            mutedUsers = (prefs.getStringSet("setting_muted_users", emptySet()) ?: emptySet()).toList()
        )
    }

    private fun loadFollowedUsers(): Set<String> {
        // Names are lowercased so follow checks ignore case; "Carp_King" and "carp_king" collapse
        // into one entry.
        return (prefs.getStringSet("followed_anglers", emptySet()) ?: emptySet()).map { it.lowercase() }.toSet()
    }

    private fun loadMutedUsers(): Set<String> {
        // Same key as UserAppSettings.mutedUsers, but lowercased here while the settings list
        // keeps the stored case.
        return (prefs.getStringSet("setting_muted_users", emptySet()) ?: emptySet()).map { it.lowercase() }.toSet()
    }

}
