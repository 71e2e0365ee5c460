/*
 * Serves as the app's data gateway: it reads and writes local tables through DAOs, calls the
 * backend through FishTokApiClient, keeps the signed-in profile and user preferences in
 * SharedPreferences, and exposes results as StateFlows and DAO flows. Construction loads the saved
 * session and settings and schedules periodic sync. It then launches two IO coroutines: one
 * fetches everything once, and the other re-fetches some data each time connectivity reports
 * online. Refresh methods write server data into the tables or flows that screens observe, while
 * toggles and edits change local state after, or alongside, the matching server call.
 * persistUserSession writes the session token to the secure store, _currentUser and
 * FishTokApiClient.authToken together, and logout clears all three.
 */
package com.tellemex.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.tellemex.data.api.CallInitiateRequest
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.api.LiveKitTokenResponse
import com.tellemex.data.api.TrustedCallUrl
import com.tellemex.data.local.CommentDao
import com.tellemex.data.local.FishTokDatabase
import com.tellemex.data.local.LocationDao
import com.tellemex.data.local.MarketplaceDao
import com.tellemex.data.local.MessageDao
import com.tellemex.data.local.NotificationDao
import com.tellemex.data.local.OfflineChatCache
import com.tellemex.data.local.UserDao
import com.tellemex.data.local.VideoDao
import com.tellemex.data.model.CallSession
import com.tellemex.data.model.DirectMessage
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.ServerConfig
import com.tellemex.data.model.TidePoint
import com.tellemex.data.model.TideStation
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.tellemex.data.sync.FishTokSyncManager
import com.tellemex.data.sync.NetworkMonitor
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.FishTokSoundManager
import com.tellemex.notification.MessengerAlertService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Owns the local database DAOs, the saved sign-in session and the app-wide state flows, and starts
 * background loading as soon as it is constructed.
 *
 * Network calls run on Dispatchers.IO, and failures come back as Result values, defaults or
 * silence rather than thrown exceptions.
 *
 * Room-style DAOs back the flows; refresh methods fill them from the network and readers observe
 * the stored rows.
 */
class FishTokRepository(private val context: Context) {

    private companion object {
        /**
         * Added to a server notification id to form its local row id, which puts server rows in
         * their own range. Server id 42 is stored as 1000042, and deleteNotification subtracts the
         * offset to get 42 back for the server call.
         */
        const val SERVER_NOTIFICATION_ID_OFFSET = 1000000
        /**
         * These keys hold video ids as strings. The like and save toggles update them, and
         * applyPersonalVideoStates reads them to restore the liked and saved flags each time the
         * feed table is replaced.
         */
        private const val PREF_SAVED_VIDEOS = "saved_video_ids"
        private const val PREF_LIKED_VIDEOS = "liked_video_ids"
    }

    /**
     * One database handle; each DAO below is taken from it once and reused for the repository's
     * lifetime.
     */
    private val db = FishTokDatabase.getDatabase(context)
    /**
     * Marked internal rather than private, so code elsewhere in the module can use these DAOs
     * through this instance.
     */
    internal val videoDao: VideoDao = db.videoDao()
    internal val commentDao: CommentDao = db.commentDao()
    private val marketplaceDao: MarketplaceDao = db.marketplaceDao()
    private val locationDao: LocationDao = db.locationDao()
    private val messageDao: MessageDao = db.messageDao()
    private val notificationDao: NotificationDao = db.notificationDao()
    internal val userDao: UserDao = db.userDao()

    val networkMonitor = NetworkMonitor(context)
    val syncManager = FishTokSyncManager(context)

    /**
     * Plain preferences for profile fields, settings, follows, mutes and liked or saved ids.
     * Kotlin initializes properties in declaration order, so this must stay above _appSettings,
     * _followedUsers and _mutedUsers, whose initializers read it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("fishtok_auth_prefs", Context.MODE_PRIVATE)
    /**
     * Receives the same preferences. Token reads, writes and clears go through this object, while
     * the plain auth_token key is only ever removed.
     */
    private val secureSession = SecureSession(context, prefs)

    /**
     * Starts as a default ServerConfig and is replaced only by a successful fetchServerConfig
     * response with a non-null body.
     */
    private val _serverConfig = MutableStateFlow(ServerConfig())
    val serverConfig: StateFlow<ServerConfig> = _serverConfig.asStateFlow()

    private val _liveStreams = MutableStateFlow<List<LiveStream>>(emptyList())
    val liveStreams: StateFlow<List<LiveStream>> = _liveStreams.asStateFlow()

    private val _topAnglers = MutableStateFlow<List<UserProfile>>(emptyList())
    val topAnglers: StateFlow<List<UserProfile>> = _topAnglers.asStateFlow()

    /**
     * Holds normalized usernames (trimmed, lowercased, leading @ removed), so isUserOnline can
     * match any spelling of the same name.
     */
    private val _onlineUsernames = MutableStateFlow<Set<String>>(emptySet())
    val onlineUsernames: StateFlow<Set<String>> = _onlineUsernames.asStateFlow()

    // Authentication and session
    // Backing state for the signed-in user and the app settings
    internal val _currentUser = MutableStateFlow<UserProfile?>(null)
    /**
     * Read-only view for the UI; null means no valid session. loadSavedUserSession and logout
     * clear it together with the API client token.
     */
    val currentUser: StateFlow<UserProfile?> = _currentUser.asStateFlow()

    /**
     * Filled from preferences while the object is being built, before init runs, so the sound
     * setting applied in init matches the saved value.
     */
    private val _appSettings = MutableStateFlow(loadAppSettings())
    val appSettings: StateFlow<UserAppSettings> = _appSettings.asStateFlow()

    // Followed anglers are stored as normalized usernames.
    private val _followedUsers = MutableStateFlow(loadFollowedUsers())
    /**
     * Only toggleFollowUser and refreshFollowedUsers write the backing set, and both also save it
     * under followed_anglers.
     */
    val followedUsers: StateFlow<Set<String>> = _followedUsers.asStateFlow()

    /**
     * Lowercased copy of the settings' muted list. updateAppSettings recomputes it on every
     * settings change, so the two stay in step.
     */
    private val _mutedUsers = MutableStateFlow(loadMutedUsers())
    val mutedUsers: StateFlow<Set<String>> = _mutedUsers.asStateFlow()

    /**
     * Passed straight through from NetworkMonitor; the listener in init collects the same flow.
     */
    val isOnline: Flow<Boolean> = networkMonitor.isOnline

    /**
     * Session and sound state are set synchronously, so they are ready when the constructor
     * returns. Network work goes to IO coroutines, so construction does not wait on it.
     */
    init {
        OfflineChatCache.initialize(context)
        loadSavedUserSession()
        FishTokSoundManager.setSoundEnabled(_appSettings.value.soundsEnabled)

        // Schedule background periodic syncing
        syncManager.schedulePeriodicSync()

        // Purge old demo data, then pre-fetch data from the server
        CoroutineScope(Dispatchers.IO).launch {
            // Demo rows are purged before anything is fetched. Each call below catches its own
            // network errors, so one failing source does not stop the rest of the chain.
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
            // Collects for as long as the monitor keeps emitting. Each true value re-runs the sync
            // and the lighter refreshes; videos, marketplace, messages and notifications are not
            // re-fetched here.
            networkMonitor.isOnline.collect { online ->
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

    /**
     * Rebuilds the session from preferences at construction. The user counts as signed in only
     * when both the logged-in flag and a non-blank token from the secure store are present.
     */
    private fun loadSavedUserSession() {
        // Without the flag the session counts as absent, and any token held by the API client is
        // dropped.
        if (!prefs.getBoolean("is_logged_in", false)) {
            _currentUser.value = null
            FishTokApiClient.authToken = null
            return
        }
        // Built from the keys that persistUserSession writes. Missing keys fall back to defaults,
        // user_id defaults to 1, and the token comes from secureSession.read().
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
        // A flag without a usable token counts as signed out. The flag is reset and any plaintext
        // auth_token key is removed, so the next launch takes the early return above.
        if (token.isNullOrBlank()) {
            prefs.edit().putBoolean("is_logged_in", false).remove("auth_token").apply()
            _currentUser.value = null
            FishTokApiClient.authToken = null
            return
        }
        // Both are set together, so requests made by the init coroutines already carry the token.
        _currentUser.value = user
        FishTokApiClient.authToken = token
    }

    /**
     * Precondition: a non-blank token, taken from the argument when it is non-null, otherwise from
     * user.token. login, register and refreshCurrentUserProfile call this inside a try, so the
     * exception becomes a failure or is ignored there. In updateProfile it propagates to the
     * caller.
     */
    internal fun persistUserSession(user: UserProfile, token: String?) {
        // A session token is mandatory. If the server did not return one the caller
        // must treat the sign-in as failed.
        val resolvedToken = token ?: user.token
        if (resolvedToken.isNullOrBlank()) {
            throw IllegalStateException("The server did not return a valid session. Please sign in again.")
        }
        // The token goes to the secure session store; everything else in plain preferences.
        secureSession.save(resolvedToken)
        // Profile fields go to plain preferences, so loadSavedUserSession can rebuild the
        // UserProfile without a network call.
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
        // The flow copy carries the resolved token even when user.token was null, for example when
        // login passes the token separately.
        _currentUser.value = user.copy(token = resolvedToken)
        FishTokApiClient.authToken = resolvedToken
    }

    // --- User Options & Settings Management ---

    private fun loadAppSettings(): UserAppSettings {
        // Each setting defaults to true when its key has never been written. Muted names come back
        // in whatever case they were saved in.
        return UserAppSettings(
            messagesEnabled = prefs.getBoolean("setting_messages_enabled", true),
            callsEnabled = prefs.getBoolean("setting_calls_enabled", true),
            soundsEnabled = prefs.getBoolean("setting_sounds_enabled", true),
            biteAlarmsEnabled = prefs.getBoolean("setting_bite_alarms_enabled", true),
            notificationsEnabled = prefs.getBoolean("setting_notifications_enabled", true),
            requireFollowToMessage = prefs.getBoolean("setting_require_follow_msg", true),
            showOnlineStatus = prefs.getBoolean("setting_show_online_status", true),
            mutedUsers = (prefs.getStringSet("setting_muted_users", emptySet()) ?: emptySet()).toList()
        )
    }

    private fun loadFollowedUsers(): Set<String> {
        // Lowercased on load, so mixed-case entries in the stored set still match normalized
        // lookups.
        return (prefs.getStringSet("followed_anglers", emptySet()) ?: emptySet()).map { it.lowercase() }.toSet()
    }

    private fun loadMutedUsers(): Set<String> {
        // Reads the same key as the settings' muted list, but lowercases it for lookups.
        return (prefs.getStringSet("setting_muted_users", emptySet()) ?: emptySet()).map { it.lowercase() }.toSet()
    }

    /**
     * Writes every setting in one preferences edit, then pushes the same values into the flows and
     * the sound manager. Muted names are stored as given but held lowercased, so "Pike_Fan" is
     * saved as is and matched as "pike_fan".
     */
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
        // This normalization is shared by every username lookup here, so "  @Pike_Fan " becomes
        // "pike_fan". Trimming comes before prefix removal, so leading spaces do not hide the @.
        val normalized = username.trim().lowercase().removePrefix("@")
        return _followedUsers.value.contains(normalized)
    }

    fun isUserOnline(username: String): Boolean {
        val normalized = username.trim().lowercase().removePrefix("@")
        return _onlineUsernames.value.contains(normalized)
    }

    /**
     * Sends a presence heartbeat first, then reads the online list. An unsuccessful list response
     * keeps the previous set.
     */
    suspend fun refreshOnlineUsers() {
        withContext(Dispatchers.IO) {
            try {
                FishTokApiClient.apiService.sendPresenceHeartbeat()
                val response = FishTokApiClient.apiService.getOnlineUsers()
                if (response.isSuccessful) {
                    // Entries with a null username are dropped. A null body or user list gives an
                    // empty set, which clears everyone.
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

    /**
     * Returns the new follow state. A non-null followingFromServer wins; otherwise the current
     * state flips, so two calls with null follow and then unfollow. The flow and preferences
     * change immediately, but cached video rows are patched in a separate coroutine after this
     * returns.
     */
    fun toggleFollowUser(username: String, followingFromServer: Boolean? = null): Boolean {
        val normalized = username.trim().lowercase().removePrefix("@")
        val currentFollowedUsers = _followedUsers.value.toMutableSet()

        val isNowFollowed = followingFromServer ?: !currentFollowedUsers.contains(normalized)
        if (isNowFollowed) currentFollowedUsers.add(normalized)
        else currentFollowedUsers.remove(normalized)

        _followedUsers.value = currentFollowedUsers
        prefs.edit { putStringSet("followed_anglers", currentFollowedUsers) }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Scans every cached video and rewrites only this angler's rows, so follow buttons
                // in the feed match without a refresh. The match ignores case but compares the
                // stored username with the normalized one.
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
            // Delegates to ExploreDiscoveryRepository, passing this repository instance, and
            // returns its nullable result unchanged.
            ExploreDiscoveryRepository.toggleFollow(user.id, this@FishTokRepository)
        }
    }

    fun isUserMuted(username: String): Boolean {
        val normalized = username.trim().lowercase().removePrefix("@")
        return _mutedUsers.value.contains(normalized)
    }

    fun muteUser(username: String) {
        val normalized = username.trim().lowercase().removePrefix("@")
        // Blank input is ignored, so an empty name never enters the muted set.
        if (normalized.isBlank()) return
        val currentMuted = _mutedUsers.value.toMutableSet()
        currentMuted.add(normalized)
        _mutedUsers.value = currentMuted
        // Goes through updateAppSettings, so the list is saved and _mutedUsers is recomputed from
        // it. Because the list holds normalized names, stored entries are lowercase.
        updateAppSettings(_appSettings.value.copy(mutedUsers = currentMuted.toList()))
    }

    fun unmuteUser(username: String) {
        // There is no blank check here. Removing an absent name leaves the set unchanged, but all
        // settings are still rewritten.
        val normalized = username.trim().lowercase().removePrefix("@")
        val currentMuted = _mutedUsers.value.toMutableSet()
        currentMuted.remove(normalized)
        _mutedUsers.value = currentMuted
        updateAppSettings(_appSettings.value.copy(mutedUsers = currentMuted.toList()))
    }

    /**
     * Returns the getEnvConfig response when the calls do not throw, and the Int from Log.d when
     * they do. Callers rely on the update to _serverConfig; an unsuccessful config response keeps
     * the previous value and still requests the env config.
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

    /**
     * Readers observe the cached table; refreshVideos and the like, save and follow updates change
     * what it holds.
     */
    fun getAllVideos(): Flow<List<VideoPost>> {
        return videoDao.getAllVideos()
    }

    // Server-side sync: fetch videos from the API, with a direct fallback
    suspend fun refreshVideos() {
        withContext(Dispatchers.IO) {
            try {
                // Follows and saved or liked ids are refreshed first because
                // applyPersonalVideoStates reads them when the new rows are built. Both return
                // early for guests.
                refreshFollowedUsers()
                refreshSavedAndLikedIds()

                // Attempt 1: the API's video list
                val response = FishTokApiClient.apiService.getVideos("list", 50)
                if (response.isSuccessful) {
                    val apiVideos = applyPersonalVideoStates(response.body()?.list.orEmpty())
                    // The table is cleared before the insert, so videos the server dropped and
                    // local-only rows, such as a post just inserted by uploadVideo, leave the
                    // feed.
                    videoDao.clearAllVideos()
                    videoDao.insertVideos(apiVideos)
                    Log.i("FishTokRepo", "Reconciled ${apiVideos.size} videos from reelsite.example")
                    return@withContext
                }

                // Attempt 2: direct fallback when the API response is unsuccessful
                val directVideos = FishTokApiClient.fetchVideosDirect()
                if (directVideos.isNotEmpty()) {
                    videoDao.clearAllVideos()
                    videoDao.insertVideos(applyPersonalVideoStates(directVideos))
                    Log.i("FishTokRepo", "Reconciled ${directVideos.size} videos from fallback endpoint")
                }
            } catch (e: Exception) {
                Log.d("FishTokRepo", "Fallback to local cache for videos: ${e.message}")
            }
        }
    }

    // Like, save and follow

    suspend fun toggleLike(video: VideoPost) {
        // Guests change local state only. For signed-in users, a thrown call or a non-blank error
        // in the body means no local change.
        withContext(Dispatchers.IO) {
            val success = if (_currentUser.value == null) {
                true // Guest user works fully locally
            } else {
                try {
                    val response = FishTokApiClient.apiService.likeVideo(videoId = video.id)
                    response.isSuccessful && response.body()?.error.isNullOrBlank()
                } catch (e: Exception) {
                    Log.d("FishTokRepo", "Toggle like network pending sync: ${e.message}")
                    false
                }
            }
            if (!success) return@withContext
            // Flips the like and moves the count by one without going below zero. A post with
            // isLiked true and likes 0 stays at 0 and becomes unliked.
            val updated = video.copy(likes = if (video.isLiked) (video.likes - 1).coerceAtLeast(0) else video.likes + 1, isLiked = !video.isLiked)
            // Local state changes only after the server accepted the like.
            // The stored id set is updated before the row, so the next refresh re-applies the
            // same liked state to the fresh API rows.
            updateStoredVideoId(PREF_LIKED_VIDEOS, video.id, updated.isLiked)
            videoDao.updateVideo(updated)
        }
    }

    suspend fun toggleSave(video: VideoPost) {
        // Guests toggle locally. For signed-in users an exception counts as success, so the
        // bookmark flips locally even when the request did not complete.
        withContext(Dispatchers.IO) {
            val success = if (_currentUser.value == null) {
                true // Guest user works fully locally
            } else {
                try {
                    val res = FishTokApiClient.apiService.toggleBookmark(
                        videoId = video.id
                    )
                    res.isSuccessful
                } catch (e: Exception) {
                    Log.d("FishTokRepo", "Toggle save network pending sync: ${e.message}")
                    true
                }
            }

            // A non-successful save response leaves the row untouched with no warning.
            if (success) {
                // Same order as toggleLike: the preference id set first, then the row.
                updateStoredVideoId(PREF_SAVED_VIDEOS, video.id, !video.isSaved)
                videoDao.updateVideo(video.copy(isSaved = !video.isSaved))
            }
        }
    }

    /**
     * Reads a preference string set as ints. Entries that do not parse are dropped, and a missing
     * key gives an empty set.
     */
    private fun storedVideoIds(key: String): Set<Int> =
        prefs.getStringSet(key, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            .orEmpty()

    /**
     * Builds a new set instead of editing the one preferences returned, then saves it back as
     * strings. Adding an id that is already there, or removing an absent one, leaves it unchanged.
     */
    private fun updateStoredVideoId(key: String, videoId: Int, present: Boolean) {
        val updated = storedVideoIds(key).toMutableSet()
        if (present) updated.add(videoId) else updated.remove(videoId)
        prefs.edit().putStringSet(key, updated.map(Int::toString).toSet()).apply()
    }

    /**
     * Overwrites the server's isLiked, isSaved and isFollowing with local knowledge. Id 7 in the
     * liked set gives isLiked true; otherwise isLiked is false, whatever the server row said.
     */
    private fun applyPersonalVideoStates(videos: List<VideoPost>): List<VideoPost> {
        val savedIds = storedVideoIds(PREF_SAVED_VIDEOS)
        val likedIds = storedVideoIds(PREF_LIKED_VIDEOS)
        val followedIds = _followedUsers.value

        return videos.map { video ->
            video.copy(
                isLiked = video.id in likedIds,
                isSaved = video.id in savedIds,
                isFollowing = video.username.trim().lowercase().removePrefix("@") in followedIds
            )
        }
    }

    private suspend fun refreshFollowedUsers() {
        // Guests have no server follow list, so their local set is left alone.
        if (_currentUser.value == null) return
        try {
            val response = FishTokApiClient.apiService.getFollowingUsers()
            if (response.isSuccessful) {
                // A successful response replaces the whole set, so a server list with no follows
                // clears every local follow.
                val usernames = response.body()?.following.orEmpty()
                    .mapNotNull { it.username?.trim()?.lowercase()?.removePrefix("@") }
                    .toSet()
                _followedUsers.value = usernames
                prefs.edit().putStringSet("followed_anglers", usernames).apply()
            }
        } catch (_: Exception) {
            // Keep the last known followed users.
        }
    }

    /**
     * The flag picks which list is loaded (true gives followers, false gives following); the
     * top-level getOwnFollowUsers does the loading.
     */
    suspend fun getOwnFollowUsers(showFollowers: Boolean): Result<List<UserProfile>> =
        withContext(Dispatchers.IO) {
            // Fully qualified so the package-level function of the same name runs instead of this
            // member calling itself.
            com.tellemex.data.repository.getOwnFollowUsers(showFollowers)
        }

    // Mirrors the server-side saved and liked video ids into the local preferences.
    private suspend fun refreshSavedAndLikedIds() {
        // Guests keep their local liked and saved ids; for signed-in users the server lists
        // replace them.
        _currentUser.value ?: return
        try {
            val service = FishTokApiClient.apiService
            val savedResponse = service.getSavedVideoIds()
            if (savedResponse.isSuccessful) {
                prefs.edit().putStringSet(
                    PREF_SAVED_VIDEOS,
                    (savedResponse.body()?.videoIds ?: emptyList()).map { it.toString() }.toSet()
                ).apply()
            }
            // The inner try keeps an already written saved set when the liked request fails. An
            // exception in the saved request skips the liked request entirely.
            try {
                val likedResponse = service.getLikedVideoIds()
                if (likedResponse.isSuccessful) {
                    prefs.edit().putStringSet(
                        PREF_LIKED_VIDEOS,
                        (likedResponse.body()?.videoIds ?: emptyList()).map { it.toString() }.toSet()
                    ).apply()
                }
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
        }
    }

    suspend fun toggleFollow(video: VideoPost): Unit = withContext(Dispatchers.IO) {
        // Does nothing for videos without a positive owner id or for the signed-in user's own
        // posts.
        if (video.userId <= 0 || _currentUser.value?.let { video.userId == it.id } == true) return@withContext
        // Any exception becomes null and is treated like a failed response, so nothing changes
        // locally.
        val response = try { FishTokApiClient.apiService.toggleFollowUser(userId = video.userId) } catch (_: Exception) { null }
        val success = response != null && response.isSuccessful && response.body()?.error.isNullOrBlank()
        if (!success) return@withContext
        // Prefers the state the server reports. Otherwise it flips the local state and passes the
        // result to toggleFollowUser as an explicit value, so it is not flipped a second time.
        val nextFollowing = response?.body()?.following ?: !isUserFollowed(video.username)
        toggleFollowUser(video.username, nextFollowing)
        // Reloads the signed-in profile, so its following count reflects the change.
        refreshCurrentUserProfile()
    }

    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> =
        commentDao.getCommentsForVideo(videoId)

    /**
     * This video's comments are replaced only when a source returns data. The direct fetch runs
     * after a non-success response or an exception, and an empty result from it keeps the cache.
     */
    suspend fun refreshCommentsForVideo(videoId: Int): Unit = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getComments(videoId = videoId)
            if (response.isSuccessful) {
                commentDao.clearCommentsForVideo(videoId)
                commentDao.insertComments(response.body()?.comments ?: emptyList())
                return@withContext
            }
        } catch (_: Exception) {
            // Fall back to the direct endpoint
        }
        val fallbackComments = FishTokApiClient.fetchCommentsDirect(videoId)
        if (fallbackComments.isNotEmpty()) {
            commentDao.clearCommentsForVideo(videoId)
            commentDao.insertComments(fallbackComments)
        }
    }

    suspend fun addComment(
        videoId: Int,
        text: String,
        user: UserProfile
    ): Unit = withContext(Dispatchers.IO) {
        val comment = VideoComment(
            videoId = videoId,
            username = user.displayName,
            text = text
        )
        // The post's HTTP status is not checked; the refresh runs after any reply. An exception
        // from either call stores the comment locally under the user's display name, so it still
        // appears in the flow.
        try {
            FishTokApiClient.apiService.postComment(videoId = videoId, body = mapOf("text" to comment.text))
            refreshCommentsForVideo(videoId)
        } catch (_: Exception) {
            commentDao.insertComment(comment)
        }
    }

    /**
     * Copies the picked video to a temp file, uploads it, publishes the post,
     * stores it locally and refreshes the feed.
     */
    suspend fun uploadVideo(
        title: String,
        description: String,
        fishType: String,
        location: String,
        tags: List<String>,
        user: UserProfile,
        videoUri: Uri,
        customThumbnail: String?,
        customVideoUrl: String?,
    ): Result<VideoPost> = withContext(Dispatchers.IO) {
        // Everything up to the uploaded URL runs in one try, so any unexpected exception becomes a
        // failed Result instead of reaching the caller.
        val uploadedUrl = try {
            // The picked content is copied into the cache directory because the multipart body is
            // built from a File.
            val tempFile = File.createTempFile("fishtok_upload_", ".video", context.cacheDir)
            // A null stream means the Uri could not be opened, and the method fails before any
            // upload.
            context.contentResolver.openInputStream(videoUri)?.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            } ?: return@withContext Result.failure(IllegalStateException("Unable to read the selected video."))

            val uploadResponse = try {
                // Falls back to video/mp4 when the resolver reports no type; a type that cannot be
                // parsed gives a null media type.
                val mimeType = context.contentResolver.getType(videoUri) ?: "video/mp4"
                val mediaType = mimeType.toMediaTypeOrNull()
                val videoPart = MultipartBody.Part.createFormData(
                    name = "video",
                    filename = tempFile.name,
                    body = tempFile.asRequestBody(mediaType),
                )
                FishTokApiClient.apiService.uploadVideoFile(video = videoPart)
            } catch (error: Exception) {
                tempFile.delete()
                return@withContext Result.failure(error)
            }
            // The temp file is deleted whether the request returned or threw, so the cache does
            // not keep copies.
            tempFile.delete()
            // A success status without a non-blank videoUrl still counts as failure, with the
            // server's error text when there is one.
            if (!uploadResponse.isSuccessful || uploadResponse.body()?.videoUrl.isNullOrBlank()) {
                val message = uploadResponse.body()?.error ?: "Video upload failed."
                return@withContext Result.failure(IllegalStateException(message))
            }
            // Both assertions hold because the check above returned on a null body or a blank URL.
            uploadResponse.body()!!.videoUrl!!
        } catch (error: Exception) {
            return@withContext Result.failure(error)
        }

        // Blank custom values fall back to an empty thumbnail and the uploaded URL.
        val thumbnail = customThumbnail?.takeIf { it.isNotBlank() } ?: ""
        val videoUrl = customVideoUrl?.takeIf { it.isNotBlank() } ?: uploadedUrl

        // The local id is the current millisecond count modulo 100000, so 123456789 gives 56789.
        // Likes start at 1 and isLiked is false.
        val post = VideoPost(
            id = (System.currentTimeMillis() % 100000L).toInt(),
            userId = user.id,
            username = user.username,
            userAvatar = user.avatar,
            userVerified = user.verified,
            title = title,
            description = description,
            fishType = fishType,
            location = location,
            tags = tags,
            videoUrl = videoUrl,
            thumbnail = thumbnail,
            likes = 1,
            commentsCount = 0,
            isLiked = false,
            createdAt = "Just now",
        )
        try {
            val publishResponse = FishTokApiClient.apiService.createVideo(
                videoPayload = mapOf(
                    "title" to title,
                    "description" to description,
                    "fishType" to fishType,
                    "location" to location,
                    "tags" to tags,
                    "user_id" to user.id,
                    "username" to user.username,
                    "video_url" to videoUrl,
                    "thumbnail" to thumbnail,
                ),
            )
            // A body error counts as failure even with a success status. The post is stored
            // locally only after this check passes.
            if (!publishResponse.isSuccessful || !publishResponse.body()?.error.isNullOrBlank()) {
                val message = publishResponse.body()?.error ?: "Video could not be published."
                return@withContext Result.failure(IllegalStateException(message))
            }
        } catch (error: Exception) {
            return@withContext Result.failure(error)
        }

        // The row is inserted and announced, then refreshVideos runs. If that refresh's API call
        // succeeds, it clears the table and reloads the server list, which removes this locally
        // numbered row.
        videoDao.insertVideo(post)
        FishTokNotificationManager.showNewPostAlert(
            context = context,
            anglerName = user.username,
            fishType = fishType,
            location = location,
            videoId = post.id,
        )
        refreshVideos()
        Result.success(post)
    }

    fun getAllListings(): Flow<List<MarketplaceListing>> {
        return marketplaceDao.getAllListings()
    }

    /**
     * Only the server is asked to delete; the cached row stays until a successful refreshVideos
     * replaces the table.
     */
    suspend fun deleteVideo(videoId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.deleteVideo(videoId = videoId)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A non-success response or an exception keeps the last stream list; a successful response
     * with no body empties it.
     */
    suspend fun fetchLiveStreams() = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getLiveStreams()
            if (response.isSuccessful) {
                _liveStreams.value = response.body()?.streams ?: emptyList()
            }
        } catch (_: Exception) { }
    }

    /**
     * Succeeds only when the response is successful and carries a stream id; the top-level
     * startLiveStream sends the request.
     */
    suspend fun startLiveStream(title: String, location: String, targetFish: String): Result<Int> = withContext(Dispatchers.IO) {
        // The package-level startLiveStream is called by its full name, so this member does not
        // call itself.
        com.tellemex.data.repository.startLiveStream(title, location, targetFish)
    }

    suspend fun endLiveStream(streamId: Int, viewersPeak: Int) = withContext(Dispatchers.IO) {
        try {
            FishTokApiClient.apiService.endLiveStream(streamId, viewersPeak)
        } catch (_: Exception) { }
    }

    /**
     * Called each minute while broadcasting; succeeds with the stream's duration in seconds as the
     * server reports it.
     */
    suspend fun extendLiveStream(streamId: Int): Result<Int> = withContext(Dispatchers.IO) {
        // Reads duration_seconds from a loosely typed map. Any Number is accepted and truncated,
        // so 120.0 gives 120. A missing or non-numeric value fails with the server's error text or
        // a default message.
        try {
            val response = FishTokApiClient.apiService.extendLiveStream(streamId)
            val durationSeconds = (response.body()?.get("duration_seconds") as? Number)?.toInt()
            if (response.isSuccessful && durationSeconds != null) {
                Result.success(durationSeconds)
            } else {
                Result.failure(IllegalStateException(response.body()?.get("error") as? String ?: "The live stream could not be extended."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Called each minute while watching; fails with the server's message when the viewer's minute
     * is refused.
     */
    suspend fun extendLiveViewer(streamId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.extendLiveViewer(streamId)
            // Requires both a success status and an empty error field. The failure message prefers
            // the server's error text.
            if (response.isSuccessful && response.body()?.error.isNullOrBlank()) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(response.body()?.error ?: "This live stream is no longer available."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Success needs both url and token to be non-blank; the top-level getLiveKitToken asks for
     * them.
     */
    suspend fun getLiveKitToken(streamId: Int): Result<LiveKitTokenResponse> = withContext(Dispatchers.IO) {
        // Fully qualified, so the package-level function sends the request rather than this
        // member.
        com.tellemex.data.repository.getLiveKitToken(streamId)
    }

    suspend fun initiateCall(toUsername: String, isVideo: Boolean): Result<CallSession> = withContext(Dispatchers.IO) {
        // Used only when the response has no session object; a guest becomes an empty caller name.
        val fromUsername = _currentUser.value?.username ?: ""
        try {
            val response = FishTokApiClient.apiService.initiateCall(
                CallInitiateRequest(
                    toUser = toUsername,
                    isVideo = if (isVideo) 1 else 0
                )
            )
            val payload = response.body()
            // Fall back to building the session from the flat response fields when no session object is returned
            val session = payload?.session ?: payload?.takeIf { it.callId?.isNotBlank() == true }?.let {
                CallSession(
                    callId = it.callId!!,
                    fromUser = fromUsername,
                    toUser = toUsername,
                    isVideo = isVideo,
                    status = it.status ?: "ringing",
                    roomUrl = it.roomUrl.orEmpty()
                )
            }
            // All three must hold: a success status, a session from either shape, and a room URL
            // that TrustedCallUrl.isTrusted accepts. Anything else fails with the server's error
            // text or a default message.
            if (response.isSuccessful && session != null && TrustedCallUrl.isTrusted(session.roomUrl)) {
                Result.success(session)
            } else {
                Result.failure(IllegalStateException(payload?.error ?: "The call service did not provide a joinable room."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun answerCall(callId: String): Result<CallSession> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.answerCall(mapOf("call_id" to callId))
            // Needs a session object, with no flat-field fallback as in initiateCall. The failure
            // carries only the HTTP code.
            val session = response.body()?.session
            if (response.isSuccessful && session != null) {
                Result.success(session)
            } else {
                Result.failure(IllegalStateException("HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Errors and non-success replies both give an empty list, so callers cannot tell "no calls"
     * from a failed check.
     */
    suspend fun getActiveCalls(): List<CallSession> = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getActiveCalls()
            if (response.isSuccessful) response.body().orEmpty() else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun getCallStatus(callId: String): String = withContext(Dispatchers.IO) {
        try {
            // The HTTP status is not checked. An empty string stands for no status, whether the
            // body was missing or the call threw.
            FishTokApiClient.apiService.getCallStatus(callId).body()?.status ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * True only when the server confirms the hang-up; the top-level endCall retries it.
     */
    suspend fun endCall(callId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Qualified with the package name, so the top-level function runs instead of this
            // member. Any exception it throws is reported as false.
            com.tellemex.data.repository.endCall(callId)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Listings are inserted without clearing the table, so rows the server no longer returns stay
     * cached.
     */
    suspend fun refreshMarketplace() {
        withContext(Dispatchers.IO) {
            try {
                // Primary: direct fetch
                val directItems = FishTokApiClient.fetchMarketplaceDirect()
                // A non-empty direct result ends the refresh. Only an empty one tries the two API
                // endpoints, and both of those are queried and inserted in turn.
                if (directItems.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directItems.size} marketplace items from catchboard.example")
                    marketplaceDao.insertListings(directItems)
                    return@withContext
                }
                // Fallback: Retrofit endpoints
                val listingsResponse = FishTokApiClient.apiService.getMarketplaceListings()
                if (listingsResponse.isSuccessful) {
                    val body = listingsResponse.body()?.getList()
                    if (!body.isNullOrEmpty()) {
                        marketplaceDao.insertListings(body)
                    }
                }
                val productsResponse = FishTokApiClient.apiService.getProducts()
                if (productsResponse.isSuccessful) {
                    val prodBody = productsResponse.body()?.getList()
                    if (!prodBody.isNullOrEmpty()) {
                        marketplaceDao.insertListings(prodBody)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * The local row is written before the network calls and stays even if they fail. The result is
     * the createProduct response, or Unit when either call throws.
     */
    suspend fun addListing(listing: MarketplaceListing): Any? = withContext(Dispatchers.IO) {
        // Save locally first
        marketplaceDao.insertListing(listing)
        // Push to the shared backend; a failure skips the product push as well
        try {
            // The addListing response is not checked, so createProduct runs after any reply that
            // does not throw.
            FishTokApiClient.apiService.addListing(listing)
            // Also create it as a product
            FishTokApiClient.apiService.createProduct(mapOf(
                "title" to listing.title,
                "price" to listing.price,
                "category" to listing.category,
                "description" to listing.description,
                "seller" to listing.seller
            ))
        } catch (_: Exception) {
            Unit
        }
    }

    /**
     * Deletes the local row only, with no server call. A later refreshMarketplace inserts the
     * listing again if a source still returns it.
     */
    suspend fun deleteListing(listingId: Int) {
        withContext(Dispatchers.IO) {
            marketplaceDao.deleteListingById(listingId)
        }
    }

    // Location / Lakes
    fun getAllLakes(): Flow<List<LakeSpot>> = locationDao.getAllLakes()

    /**
     * No method in this class writes markets; the flow shows whatever the table already holds.
     */
    fun getAllMarkets(): Flow<List<FishMarket>> = locationDao.getAllMarkets()

    /**
     * Uses only the direct fetch and inserts without clearing. An empty result or a thrown call
     * keeps the cache as it is.
     */
    suspend fun refreshLakes() {
        withContext(Dispatchers.IO) {
            try {
                // Direct fetch
                val directLakes = FishTokApiClient.fetchLakesDirect()
                if (directLakes.isNotEmpty()) {
                    Log.i("FishTokRepo", "Fetched ${directLakes.size} lakes from catchboard.example")
                    locationDao.insertLakes(directLakes)
                }
            } catch (_: Exception) { }
        }
    }

    // Tides (static spots)
    fun getTideStations(): List<TideStation> = listOf(
        TideStation(
            1, "Hastings Beach & Pier", "East Sussex", "High Tide", "14:42", "6.8m",
            listOf(
                TidePoint("Low", "02:15", "1.1m", true),
                TidePoint("High", "08:30", "6.5m", true),
                TidePoint("Low", "14:42", "1.3m", false),
                TidePoint("High", "21:05", "6.8m", false)
            ),
            "Bass & Whiting feeding aggressively on the flooding tide 2 hours before high water near rock groynes."
        ),
        TideStation(
            2, "Eastbourne Beach & Sovereign Harbour", "East Sussex", "High Tide", "14:28", "6.9m",
            listOf(
                TidePoint("Low", "02:02", "0.9m", true),
                TidePoint("High", "08:18", "6.7m", true),
                TidePoint("Low", "14:28", "1.1m", false),
                TidePoint("High", "20:52", "7.1m", false)
            ),
            "Target Flatfish & Mackerel off the shingle banks during slack water and early ebb."
        ),
        TideStation(
            3, "Dover Admiralty Pier", "Kent", "High Tide", "15:10", "6.2m",
            listOf(
                TidePoint("Low", "02:40", "1.4m", true),
                TidePoint("High", "09:05", "6.0m", true),
                TidePoint("Low", "15:10", "1.5m", false),
                TidePoint("High", "21:38", "6.3m", false)
            ),
            "Codling & Pollack active around deep water drop-offs on strong spring tides."
        ),
        TideStation(
            4, "Brighton Marina", "East Sussex", "High Tide", "14:15", "6.4m",
            listOf(
                TidePoint("Low", "01:50", "1.2m", true),
                TidePoint("High", "08:05", "6.2m", true),
                TidePoint("Low", "14:15", "1.3m", false),
                TidePoint("High", "20:38", "6.6m", false)
            ),
            "East arm provides excellent float fishing for Garfish, Wrasse and Mullet around high tide."
        ),
        TideStation(
            5, "Camber Sands & Dungeness", "Kent / East Sussex Border", "High Tide", "14:55", "7.2m",
            listOf(
                TidePoint("Low", "02:25", "0.8m", true),
                TidePoint("High", "08:45", "7.0m", true),
                TidePoint("Low", "14:55", "1.0m", false),
                TidePoint("High", "21:18", "7.3m", false)
            ),
            "Deep water shingle at Dungeness produces Smooth-hound, Rays and Bass on night tides."
        )
    )

    fun getAllMessages(): Flow<List<DirectMessage>> = messageDao.getAllMessages()
    fun getConversation(u1: Int, u2: Int): Flow<List<DirectMessage>> = messageDao.getConversation(u1, u2)

    /**
     * Replaces the cached messages with the server's inbox; an empty or failed inbox keeps them.
     */
    suspend fun refreshMessages() {
        withContext(Dispatchers.IO) {
            // A thrown call becomes null, so it takes the same keep-the-cache path as a failed
            // response.
            val response = try { FishTokApiClient.apiService.getInbox() } catch (_: Exception) { null }
            val messages = response?.body()?.messages
            if (response?.isSuccessful == true && !messages.isNullOrEmpty()) {
                messageDao.clearAllMessages()
                messageDao.insertMessages(messages)
            }
        }
    }

    suspend fun sendMessage(fromUser: UserProfile, toUserId: Int, toUsername: String, text: String, listingId: Int? = null, listingTitle: String? = null) =
        withContext(Dispatchers.IO) {
            // Fully qualified, so the package-level sendMessage does the work rather than this
            // member.
            com.tellemex.data.repository.sendMessage(fromUser, toUserId, toUsername, text, listingId, listingTitle)
        }


    // --- Notifications ---
    fun getAllNotifications(): Flow<List<FishTokNotification>> = notificationDao.getAllNotifications()
    fun getUnreadNotificationCount(): Flow<Int> = notificationDao.getUnreadCount()

    /**
     * Local rows are marked read first, so the unread count drops even if the server call then
     * fails.
     */
    suspend fun markNotificationsRead() =
        withContext(Dispatchers.IO) {
            notificationDao.markAllAsRead()
            try {
                FishTokApiClient.apiService.markServerNotificationsRead()
            } catch (_: Exception) {}
        }

    suspend fun deleteNotification(id: Int) {
        withContext(Dispatchers.IO) {
            // The local row is deleted whatever its id. Only ids in the server range also trigger
            // a server delete, so local 1000042 deletes server notification 42.
            notificationDao.deleteNotificationById(id)
            // Ids from 1_000_000 upwards mirror server notifications
            if (id >= SERVER_NOTIFICATION_ID_OFFSET) {
                try { FishTokApiClient.apiService.deleteServerNotification(id = id - SERVER_NOTIFICATION_ID_OFFSET) } catch (_: Exception) {}
            }
        }
    }

    suspend fun clearAllNotifications() =
        withContext(Dispatchers.IO) {
            // The local table is cleared first and stays cleared even if the server call fails.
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
            // Guests skip the request entirely.
            if (_currentUser.value == null) return@withContext
            try {
                val response = FishTokApiClient.apiService.getServerNotifications()
                if (!response.isSuccessful) return@withContext
                val body = response.body() ?: return@withContext
                for (dto in body.notifications) {
                    // Maps the server id into the local range, so dto id 5 becomes 1000005.
                    val localId = SERVER_NOTIFICATION_ID_OFFSET + dto.id
                    // Checked before the insert, so an alert appears only the first time a server
                    // notification is seen, not on every refresh.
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
                    // An alert needs all three: a row not stored before, still unread, and
                    // notifications enabled. The row itself is stored even when alerts are off.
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
        // When notifications are disabled, nothing is stored or shown.
        if (_appSettings.value.notificationsEnabled) {
            val n = FishTokNotification(type = type, title = title, message = message, relatedId = relatedId, timestamp = System.currentTimeMillis())
            notificationDao.insertNotification(n)
            FishTokNotificationManager.showServerAlert(context, n.title, n.message, n.type, n.relatedId, n.id)
        }
    }

    fun getAllUsers(): Flow<List<UserProfile>> = userDao.getAllUsers()

    suspend fun simulateCommunityAlert() = withContext(Dispatchers.IO) {

    }

    /**
     * Tries the sources in order. A non-empty direct fetch sets topAnglers, caches the users and
     * stops. Otherwise the top-creators list, requested with 30, fills topAnglers, and the user
     * list, requested with 50, is only cached.
     */
    suspend fun fetchTopCreators(): Unit = withContext(Dispatchers.IO) {
        try {

            val users = FishTokApiClient.fetchUsersDirect()
            if (users.isNotEmpty()) {
                Log.i("FishTokRepo", "Fetched ${users.size} real creators from anglers.example")
                _topAnglers.value = users
                userDao.insertUsers(users)
                return@withContext
            }

            val response = FishTokApiClient.apiService.getTopCreators("top", 30)
            if (response.isSuccessful) {
                response.body()?.list?.let {
                    if (it.isNotEmpty()) {
                        _topAnglers.value = it
                        userDao.insertUsers(it)
                    }
                }
            }

            val allResponse = FishTokApiClient.apiService.getAllUsers("list", 50)
            if (allResponse.isSuccessful) {
                allResponse.body()?.list?.let {
                    if (it.isNotEmpty()) {
                        userDao.insertUsers(it)
                    }
                }
            }
        } catch (e: Exception) {



            Log.d("FishTokRepo", "Using cached anglers: ${e.message}")
        }
    }



    /**
     * Returns the server profile and caches it. A non-success reply, a missing user or an
     * exception falls back to the cached row, which may be null.
     */
    suspend fun getUserProfile(username: String): UserProfile? = withContext(Dispatchers.IO) {
        try {
            val response = FishTokApiClient.apiService.getUserProfile(action = "profile", username = username)
            if (response.isSuccessful) {
                response.body()?.user?.toDomain()?.let { profile ->
                    userDao.insertUser(profile) // Update local cache
                    return@withContext profile
                }
            }
        } catch (e: Exception) {
            // Fallback to local cache
        }
        userDao.getUserByUsername(username)
    }

    /**
     * Keeps the session token on the fresh profile because persistUserSession rejects a blank one,
     * and stores the Room copy without it. Any failure, including that rejection, leaves the
     * session as it was.
     */
    private suspend fun refreshCurrentUserProfile() = withContext(Dispatchers.IO) {
        val session = _currentUser.value ?: return@withContext
        try {
            val response = FishTokApiClient.apiService.getUserProfile("profile", session.username)
            val remote = response.body()?.user?.toDomain()
            if (response.isSuccessful && remote != null) {
                val hydrated = remote.copy(token = session.token)
                persistUserSession(hydrated, session.token)
                userDao.insertUser(hydrated.copy(token = null))
            }
        } catch (e: Exception) {
            // Keep the current session as it is when the refresh fails
        }
    }


    suspend fun login(identifier: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            // The identifier stands for both the username and the email.
            val response = FishTokApiClient.apiService.login(mapOf("username" to identifier, "email" to identifier, "password" to pass))
            // Only a successful reply with a non-null token counts; anything else is reported as
            // invalid credentials.
            if (response.isSuccessful && response.body()?.token != null) {
                val loginResponse = response.body()!!
                // The profile comes from the server user first, then a stored row found by
                // identifier, then a minimal profile. That last profile uses identifier as
                // username and email.
                val profile = loginResponse.user?.toDomain()
                    ?: userDao.getUserByUsername(identifier)
                    ?: UserProfile(
                        username = identifier,
                        email = identifier,
                        role = "creator"
                    )
                // A blank email is filled from the identifier only when the identifier contains an
                // @. Identifier angler1 with no server email leaves the email blank.
                val hydrated = profile.copy(
                    token = loginResponse.token,
                    email = profile.email.ifBlank { if (identifier.contains("@")) identifier else "" }
                )
                // The session is stored before the refreshes below, which run in order.
                persistUserSession(hydrated, loginResponse.token)
                userDao.insertUser(hydrated)
                // These run after the token is set, so the signed-in requests inside
                // refreshVideos, for followed users and saved ids, are made. The whole chain
                // finishes before the Result is returned.
                refreshVideos()
                fetchTopCreators()
                refreshMarketplace()
                refreshMessages()
                refreshLakes()
                fetchLiveStreams()
                Result.success(hydrated)
            } else {
                Result.failure(Exception("Invalid credentials"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }




    suspend fun register(username: String, email: String, pass: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        try {
            // The phone field is sent as an empty string.
            val response = FishTokApiClient.apiService.register(mapOf("username" to username, "email" to email, "phone" to "", "password" to pass))
            if (response.isSuccessful && response.body()?.token != null) {
                val regResponse = response.body()!!
                // Unlike login, the profile is built from the given username and email, keeping
                // only the id and username from the server user. The id is 0 when the server sends
                // no user.
                val profile = UserProfile(
                    id = regResponse.user?.toDomain()?.id ?: 0,
                    username = regResponse.user?.username ?: username,
                    email = email,
                    token = regResponse.token,
                    role = "creator"
                )
                // Runs inside the try, so a blank token rejected by persistUserSession becomes a
                // failed Result.
                persistUserSession(profile, regResponse.token)
                userDao.insertUser(profile)
                Result.success(profile)
            } else {
                Result.failure(Exception("Registration failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Follow, mute and settings keys, the follow and mute flows, and cached videos, users,
     * listings and lakes are kept. Messages, notifications, web data and the profile keys are
     * cleared.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        MessengerAlertService.setEnabled(context, false)
        FishTokApiClient.authToken = null
        OfflineChatCache.clear()
        secureSession.clear()
        NotificationManagerCompat.from(context).cancelAll()
        messageDao.clearAllMessages()
        notificationDao.deleteAllNotifications()
        // Drop web cookies and storage, then the stored session fields.
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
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
            remove(PREF_SAVED_VIDEOS)
            remove(PREF_LIKED_VIDEOS)
            apply()
        }
        FishTokApiClient.authToken = null
        // Cleared last, so observers see the signed-out state only after local data is gone.
        _currentUser.value = null
    }

    // Account
    suspend fun updateProfile(
        displayName: String,
        bio: String,
        avatarUrl: String,
        coverUrl: String
    ) = withContext(Dispatchers.IO) {
        // Does nothing without a signed-in user.
        val current = _currentUser.value ?: return@withContext
        // Empty avatar or cover URLs keep the current images, but whitespace-only strings are not
        // empty and replace them. The server still receives the raw strings as given.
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
            // The response is not checked, so a server rejection is not reported to the caller.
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
     * Deletes videos and users by a fixed list of usernames on every start. It runs before the
     * first fetches in init, and any failure is ignored.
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
}
