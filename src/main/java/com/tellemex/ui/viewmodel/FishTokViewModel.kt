/*
 * Holds the UI state for the app's screens. It wraps one repository, turns the repository's data
 * streams into StateFlows, and keeps plain MutableStateFlows for tabs, filters, open dialogs,
 * calls and live broadcasts; the UI reads these and the public methods write them. On creation it
 * loads every dataset once and starts four endless polling loops on viewModelScope: incoming calls
 * every 3 seconds, notifications every 15, and presence and the feed with live streams every 30.
 * Calls go from a ringing popup or a new call dialog to a room page in the in-app browser, then to
 * a status monitor that closes the dialog on a terminal status. Live broadcasting and viewing
 * chain a server request, a media token and a liveKit connection, and they set state only after
 * all three succeed.
 */
package com.tellemex.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tellemex.data.api.FishTokApiClient
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import com.tellemex.data.model.LiveStream
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.TideStation
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.tellemex.data.repository.FishTokRepository
import com.tellemex.live.FishTokLiveKitManager
import com.tellemex.notification.FishTokSoundManager
import com.tellemex.ui.components.InAppBrowserRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class FishTokViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so code in the same module can reach this repository instance;
     * every data stream and action below goes through it.
     */
    internal val repository = FishTokRepository(application)

    /**
     * Runs the sync trigger first, then the video, marketplace and creator refreshes, one after
     * another in a single coroutine. A slow step delays the steps after it, and the method returns
     * before any of them finishes.
     */
    fun triggerBackgroundSync() {
        viewModelScope.launch {
            repository.syncManager.triggerImmediateSync()
            repository.refreshVideos()
            repository.refreshMarketplace()
            repository.fetchTopCreators()
        }
    }

    fun triggerManualFeedAlert() {
        // Intentionally a no-op.
    }

    /**
     * A one-off refresh on demand, independent of the 30-second feed loop started in init.
     */
    fun refreshVideos() {
        viewModelScope.launch {
            repository.refreshVideos()
        }
    }

    /**
     * Videos are refreshed before the loop starts, so the feed fills at once. Each cycle then
     * fetches live streams, waits 30 seconds and refreshes videos, so a cycle lasts 30 seconds
     * plus the time of both requests.
     */
    private fun startFeedAndLivePolling() {
        viewModelScope.launch {
            // Refresh immediately on start
            repository.refreshVideos()
            while (true) {
                repository.fetchLiveStreams()
                delay(30_000L)
                repository.refreshVideos()
            }
        }
    }

    /**
     * Refreshes the online-user set, which backs onlineUsernames and isUserOnline, every 30
     * seconds plus the request time, for as long as viewModelScope lives.
     */
    private fun startPresencePolling() {
        viewModelScope.launch {
            while (true) {
                repository.refreshOnlineUsers()
                delay(30_000L)
            }
        }
    }

    /**
     * No login check is made here, so the notification request runs on every cycle whether or not
     * someone is signed in.
     */
    private fun startServerNotificationPolling() {
        viewModelScope.launch {
            while (true) {
                // Background refresh every 15 seconds
                repository.refreshServerNotifications()
                delay(15_000L)
            }
        }
    }

    /**
     * Set when a ringing popup is created and cleared wherever that popup is cleared, so it tracks
     * the call id behind activeIncomingCall.
     */
    private var lastIncomingCallId: String? = null

    /**
     * Detects calls addressed to the signed-in user by polling the server's active-call list. It
     * drives activeIncomingCall and the ringtone: it shows the popup on the first ringing match
     * and dismisses it once no match remains.
     */
    private fun startIncomingCallPolling() {
        viewModelScope.launch {
            while (true) {
                val user = currentUser.value
                // The whole check is skipped while nobody is signed in or while a call dialog is
                // open. During a call no new popup appears and an existing popup is not
                // auto-dismissed either.
                if (user != null && activeCallDialog.value == null) {
                    val myCall = repository.getActiveCalls().firstOrNull { 
                        // Both usernames are trimmed, stripped of one leading "@" and lower-cased
                        // before comparing, so " @Angler" and "angler" match. A call whose caller
                        // normalises to the user's own name is ignored.
                        val target = it.toUser.trim().removePrefix("@").lowercase()
                        val current = user.username.trim().removePrefix("@").lowercase()
                        target == current && it.status == "ringing" && 
                        it.fromUser.trim().removePrefix("@").lowercase() != current
                    }
                    // endIncomingCall runs in its own coroutine, so the decline does not hold up
                    // this loop's 3-second cadence.
                    if (myCall != null && repository.isUserMuted(myCall.fromUser)) {
                        // Automatically decline calls from muted accounts.
                        viewModelScope.launch { endIncomingCall(myCall) }
                    } else if (myCall != null) {
                        // Only the first poll that finds the call builds the popup and starts
                        // ringing; later polls see a popup already set and leave it alone. A
                        // different ringing call found while one popup is showing does not replace
                        // it.
                        if (activeIncomingCall.value == null) {
                            lastIncomingCallId = myCall.callId
                            // The popup starts with no avatar and in the connecting state; the
                            // camera starts on only for a video call.
                            activeIncomingCall.value = CallState(
                                otherUsername = myCall.fromUser,
                                otherAvatar = "",
                                isVideo = myCall.isVideo,
                                durationSeconds = 0,
                                isMuted = false,
                                isCameraOn = myCall.isVideo,
                                isConnecting = true,
                                callId = myCall.callId
                            )
                            FishTokSoundManager.startRinging(getApplication())
                        }
                    } else {
                        // Remote caller stopped calling or call ended: auto-dismiss ringing popup
                        if (activeIncomingCall.value != null) {
                            activeIncomingCall.value = null
                            lastIncomingCallId = null
                            FishTokSoundManager.stopRinging()
                        }
                    }
                }
                // The wait comes after the check, so the interval is 3 seconds plus the time of
                // getActiveCalls.
                delay(3000L) // Poll every 3 seconds
            }
        }
    }

    /**
     * Called once from init and again on demand; the six refreshes run in order inside one
     * coroutine, so each waits for the one before it.
     */
    fun refreshAllData() {
        viewModelScope.launch {
            repository.refreshVideos()
            repository.fetchTopCreators()
            repository.refreshMarketplace()
            repository.fetchLiveStreams()
            repository.refreshMessages()
            repository.refreshServerNotifications()
        }
    }

    fun refreshMessages() {
        viewModelScope.launch {
            repository.refreshMessages()
        }
    }

    // Navigation State
    val currentTab = MutableStateFlow(AppTab.MESSAGES)
    /**
     * discoverSubTab has no setter in this class, so callers write the flow directly; the other
     * two tabs also have select methods that just assign.
     */
    val lakesMarketsSubTab = MutableStateFlow(LakesMarketsSubTab.LAKES)
    val discoverSubTab = MutableStateFlow(DiscoverSubTab.DISCOVER)

    fun selectTab(tab: AppTab) {
        currentTab.value = tab
    }

    fun selectLakesMarketsSubTab(subTab: LakesMarketsSubTab) {
        lakesMarketsSubTab.value = subTab
    }

    // Data Sources
    private val started = SharingStarted.WhileSubscribed(5000L)

    /**
     * Each list starts as empty until the repository's flow emits, so screens see an empty list
     * rather than null before the first load.
     */
    val videos = repository.getAllVideos()
        .stateIn(viewModelScope, started, emptyList())

    /**
     * Passed through from the repository as is, without stateIn, unlike the lists around it.
     */
    val topAnglers = repository.topAnglers

    val onlineUsernames = repository.onlineUsernames
        .stateIn(viewModelScope, started, emptySet())

    val allUsers = repository.getAllUsers()
        .stateIn(viewModelScope, started, emptyList())

    val marketplaceListings = repository.getAllListings()
        .stateIn(viewModelScope, started, emptyList())

    val lakes = repository.getAllLakes()
        .stateIn(viewModelScope, started, emptyList())

    val markets = repository.getAllMarkets()
        .stateIn(viewModelScope, started, emptyList())

    val messages = repository.getAllMessages()
        .stateIn(viewModelScope, started, emptyList())

    val notifications = repository.getAllNotifications()
        .stateIn(viewModelScope, started, emptyList())

    /**
     * Starts at 0 until the repository's count flow emits.
     */
    val unreadNotificationCount = repository.getUnreadNotificationCount()
        .stateIn(viewModelScope, started, 0)

    /**
     * Read with .value throughout this class to gate actions: comment, upload, listing and message
     * methods return without effect while it is null.
     */
    val currentUser = repository.currentUser
    val appSettings = repository.appSettings
    val followedUsers = repository.followedUsers
    val mutedUsers = repository.mutedUsers
    /**
     * Starts as true, so the app shows as online until the repository reports otherwise.
     */
    val isOnline = repository.isOnline
        .stateIn(viewModelScope, started, true)

    // Market search & filtering state
    val searchQuery = MutableStateFlow("")
    /**
     * Filter and sort selections are plain strings; "all" and "featured" are the starting values,
     * and the setters below assign whatever string they are given.
     */
    val selectedFishFilter = MutableStateFlow("all")
    val selectedShopCategory = MutableStateFlow("all")
    val selectedShopSort = MutableStateFlow("featured")
    val selectedPriceRange = MutableStateFlow("all")

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun selectFishFilter(fish: String) {
        selectedFishFilter.value = fish
    }

    fun selectShopCategory(category: String) {
        selectedShopCategory.value = category
    }

    fun selectShopSort(sort: String) {
        selectedShopSort.value = sort
    }

    fun selectPriceRange(range: String) {
        selectedPriceRange.value = range
    }

    // Interactive actions
    fun toggleLike(video: VideoPost) {
        viewModelScope.launch {
            repository.toggleLike(video)
        }
    }

    fun toggleSave(video: VideoPost) {
        viewModelScope.launch {
            repository.toggleSave(video)
        }
    }

    fun toggleFollow(video: VideoPost) {
        viewModelScope.launch {
            repository.toggleFollow(video)
        }
    }

    // Dialog matching states
    val activeInAppBrowser = MutableStateFlow<InAppBrowserRequest?>(null)
    /**
     * Each flow holds the item its dialog is open for, with null or false meaning closed, as the
     * open and close methods in this class set them.
     */
    val activeCommentsVideo = MutableStateFlow<VideoPost?>(null)
    val activeShareVideo = MutableStateFlow<VideoPost?>(null)
    val activeShareListing = MutableStateFlow<MarketplaceListing?>(null)
    val activeProductDetail = MutableStateFlow<MarketplaceListing?>(null)
    val activeContactSeller = MutableStateFlow<MarketplaceListing?>(null)
    val activeLakeDetail = MutableStateFlow<LakeSpot?>(null)
    val activeMarketDetail = MutableStateFlow<FishMarket?>(null)
    val activeAuthDialog = MutableStateFlow(false)
    val activeNotificationCenter = MutableStateFlow(false)
    val activeAddListingDialog = MutableStateFlow(false)
    val activeEditProfileDialog = MutableStateFlow(false)
    val activeSettingsDialog = MutableStateFlow(false)

    // Selected profile screen navigation
    val selectedUserProfile = MutableStateFlow<UserProfile?>(null)
    /**
     * Filled only by a successful openOwnFollowList; its title is either "Followers" or
     * "Following".
     */
    val activeFollowList = MutableStateFlow<FollowListState?>(null)

    // Real authentication loading state
    val isAuthLoading = MutableStateFlow(false)
    /**
     * Cleared at the start of each login or register attempt, so only one of the two messages is
     * ever left from the latest attempt.
     */
    val authErrorMessage = MutableStateFlow<String?>(null)
    val authSuccessMessage = MutableStateFlow<String?>(null)

    // Direct chat target user
    val activeChatUser = MutableStateFlow<UserProfile?>(null)

    // Calling Dialog state
    val activeCallDialog = MutableStateFlow<CallState?>(null)
    /**
     * activeIncomingCall holds a ringing call not yet answered; activeCallDialog holds the call in
     * progress, outgoing or accepted. acceptCall moves a call from the first to the second.
     */
    val activeIncomingCall = MutableStateFlow<CallState?>(null)
    /**
     * Shared error text for calls, live streams, the follow list and video deletion; a newer
     * failure overwrites the older text.
     */
    val callErrorMessage = MutableStateFlow<String?>(null)
    /**
     * Only one status monitor runs at a time; monitorOutgoingCallStatus cancels the previous job
     * before starting a new one.
     */
    private var outgoingCallStatusJob: Job? = null
    /**
     * Counts call attempts. startCall captures the value after incrementing and endCall increments
     * it, so a server reply for an attempt that is no longer current can be recognised and
     * discarded.
     */
    private var callAttempt = 0L

    // Live Streaming studio state
    val isLiveStreaming = MutableStateFlow(false)
    val liveStreamTitle = MutableStateFlow("")
    val liveStreamFishType = MutableStateFlow("Bass")
    val liveStreamViewers = MutableStateFlow(0)
    val liveStreamLikes = MutableStateFlow(0)
    /**
     * Set only after the server stream, the token and the liveKit start all succeed;
     * stopLiveStream and onCleared end the stream on the server only while this is set.
     */
    private var activeLiveStreamId: Int? = null
    /**
     * The viewer's one-minute heartbeat; cancelled and replaced on each join and cancelled on
     * leave.
     */
    private var liveViewerJob: Job? = null
    /**
     * Written from the duration the server returns on each one-minute extension, so it changes in
     * steps of about a minute rather than every second.
     */
    val liveStreamElapsedSeconds = MutableStateFlow(0)
    val selectedLiveFilter = MutableStateFlow("None")
    val isMicMuted = MutableStateFlow(false)
    /**
     * flipCamera only toggles this flag; nothing in this class passes it to liveKit, and
     * selectedLiveFilter is likewise only stored.
     */
    val isFrontCamera = MutableStateFlow(true)
    /**
     * Comments kept in memory only, each as "username: text", in posting order; a new broadcast
     * resets the list.
     */
    val liveComments = MutableStateFlow<List<String>>(emptyList())
    /**
     * Non-null while watching someone else's stream; joining is refused while this is set or while
     * broadcasting.
     */
    val activeLiveViewer = MutableStateFlow<LiveStream?>(null)
    internal val liveKit = FishTokLiveKitManager(application)
    /**
     * The broadcaster's one-minute extension loop; stopLiveStream cancels it and clears the
     * reference.
     */
    private var liveTimerJob: Job? = null

    /**
     * This block sits after every property it touches. The polling coroutines start on
     * viewModelScope and read currentUser and activeCallDialog straight away, so moving init above
     * those declarations would let them read uninitialised properties.
     */
    init {
        // Load core datasets and start background polling
        refreshAllData()
        startIncomingCallPolling()
        startPresencePolling()
        startServerNotificationPolling()
        startFeedAndLivePolling()
    }

    /**
     * The dialog opens before the fetch completes; the comment list arrives through
     * getCommentsForVideo once the repository stores the server's reply.
     */
    fun openComments(video: VideoPost) {
        activeCommentsVideo.value = video
        // Fetch comments from server
        viewModelScope.launch {
            repository.refreshCommentsForVideo(video.id)
        }
    }

    fun closeComments() {
        activeCommentsVideo.value = null
    }

    fun getCommentsForVideo(videoId: Int): Flow<List<VideoComment>> {
        return repository.getCommentsForVideo(videoId)
    }

    /**
     * Without a signed-in user the comment is dropped without any message; otherwise that user is
     * passed along as the author.
     */
    fun addComment(videoId: Int, text: String) {
        val user = currentUser.value
        if (user != null) {
            viewModelScope.launch {
                repository.addComment(videoId, text, user)
            }
        }
    }

    fun openShare(video: VideoPost) {
        activeShareVideo.value = video
    }

    /**
     * Clears both share targets, so one close action serves the video and the listing share
     * sheets.
     */
    fun closeShare() {
        activeShareVideo.value = null
        activeShareListing.value = null
    }

    fun openShareListing(listing: MarketplaceListing) {
        activeShareListing.value = listing
    }

    fun openBrowser(url: String, title: String? = null) {
        val clean = url.trim()
        if (clean.isNotBlank()) {
            activeInAppBrowser.value = InAppBrowserRequest(
                url = if (clean.startsWith("http://") || clean.startsWith("https://")) clean else "https://$clean",
                initialTitle = title?.trim()
            )
        }
    }

    fun openUploadStudio() {
        openFirstPartyStudio("https://service.example/upload.html", "FishTok Video Editor")
    }

    fun openLiveStudio() {
        openFirstPartyStudio("https://service.example/live.html", "FishTok Live Studio")
    }

    /**
     * When someone is signed in, their id, username, display name, email, avatar and role go into
     * a JSON string, and the request carries it together with the current auth token. With nobody
     * signed in, the user JSON is null and the token is whatever the API client holds.
     */
    private fun openFirstPartyStudio(url: String, title: String) {
        val user = currentUser.value
        val bridgeUser = user?.let {
            JSONObject().apply {
                put("id", it.id)
                put("username", it.username)
                put("display_name", it.displayName)
                put("email", it.email)
                put("avatar", it.avatar)
                put("role", it.role)
            }.toString()
        }
        activeInAppBrowser.value = InAppBrowserRequest(
            url = url,
            initialTitle = title,
            sessionToken = FishTokApiClient.authToken,
            sessionUserJson = bridgeUser
        )
    }

    fun closeBrowser() {
        activeInAppBrowser.value = null
    }

    // Open public userProfile
    fun viewUserProfile(user: UserProfile) {
        selectedUserProfile.value = user
    }

    // Open public userProfile by username
    fun viewUserByUsername(username: String) {
        // A null profile from the repository leaves whatever profile is already shown unchanged,
        // with no message.
        viewModelScope.launch {
            val user = repository.getUserProfile(username)
            if (user != null) {
                selectedUserProfile.value = user
            }
        }
    }

    // Close public userProfile
    fun closeUserProfile() {
        selectedUserProfile.value = null
    }

    /**
     * Returns at once when nobody is signed in. Otherwise the repository uploads with the current
     * user as owner, and only on success does the app switch to the home tab and call onSuccess; a
     * failure changes nothing here.
     */
    fun uploadVideo(
        title: String,
        description: String,
        fishType: String,
        location: String,
        tags: List<String>,
        videoUri: Uri,
        customThumbnail: String? = null,
        customVideoUrl: String? = null,
        onSuccess: () -> Unit = {}
    ) {
        val user = currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.uploadVideo(
                title = title,
                description = description,
                fishType = fishType,
                location = location,
                tags = tags,
                user = user,
                videoUri = videoUri,
                customThumbnail = customThumbnail,
                customVideoUrl = customVideoUrl
            )
            if (result.isSuccess) {
                currentTab.value = AppTab.HOME
                onSuccess()
            }
        }
    }

    /**
     * Passed straight to the repository without a coroutine, so the call runs on the caller's
     * thread.
     */
    fun updateAppSettings(settings: UserAppSettings) {
        repository.updateAppSettings(settings)
    }

    fun isUserFollowed(username: String): Boolean {
        return repository.isUserFollowed(username)
    }

    fun isUserOnline(username: String): Boolean {
        return repository.isUserOnline(username)
    }

    /**
     * Returns the expected new state at once (the opposite of the locally known follow state)
     * while the server toggle runs in the background. Once the server answers, a shown profile of
     * the same user gets its follower count adjusted, but only when the server's answer differs
     * from the previous state.
     */
    fun toggleFollowUser(user: UserProfile): Boolean {
        val previous = repository.isUserFollowed(user.username)
        viewModelScope.launch {
            val nowFollowing = repository.toggleFollowById(user)
            if (nowFollowing != null && nowFollowing != previous) {
                selectedUserProfile.value
                    ?.takeIf { it.id == user.id }
                    ?.let {
                        // The count is rebuilt from the passed user, not the shown profile.
                        // Following a user with 10 followers shows 11; unfollowing one with 0
                        // stays at 0 because of coerceAtLeast.
                        selectedUserProfile.value = user.copy(
                            followers = (user.followers + if (nowFollowing) 1 else -1).coerceAtLeast(0)
                        )
                    }
            }
        }
        // The UI may briefly show this value even if the server call fails or returns null,
        // because this line does not wait for it.
        return !previous
    }

    /**
     * On success the list dialog opens with the users returned; on failure no dialog opens and the
     * error appears through callErrorMessage.
     */
    fun openOwnFollowList(showFollowers: Boolean) {
        viewModelScope.launch {
            repository.getOwnFollowUsers(showFollowers)
                .onSuccess { users ->
                    activeFollowList.value = FollowListState(
                        title = if (showFollowers) "Followers" else "Following",
                        users = users
                    )
                }
                .onFailure { error ->
                    callErrorMessage.value = error.message ?: "Unable to load this list."
                }
        }
    }

    fun closeFollowList() {
        activeFollowList.value = null
    }

    /**
     * Blocking goes through repository.muteUser, the same call as muteUser below, so a blocked
     * user is also filtered by isUserMuted, including the auto-decline of their calls.
     */
    fun blockUser(username: String) {
        repository.muteUser(username)
    }

    fun isUserMuted(username: String): Boolean {
        return repository.isUserMuted(username)
    }

    fun muteUser(username: String) {
        repository.muteUser(username)
    }

    fun unmuteUser(username: String) {
        repository.unmuteUser(username)
    }

    /**
     * Only failures are reported here, through callErrorMessage; on success any list update comes
     * from the repository's flows.
     */
    fun deleteVideo(videoId: Int) {
        viewModelScope.launch {
            repository.deleteVideo(videoId)
                .onFailure { error ->
                    callErrorMessage.value = error.message ?: "Unable to delete this video."
                }
        }
    }

    /**
     * The steps run in order: start the stream on the server, fetch a media token for it, then
     * connect with liveKit. Local broadcast state is set only after all three succeed. If the
     * token or the connection fails, the server stream is ended with 0 viewers so it does not stay
     * listed.
     */
    fun startLiveStream(title: String, fishType: String) {
        viewModelScope.launch {
            // A blank title is replaced by a fixed default before it is sent, and the same value
            // is stored in liveStreamTitle.
            val safeTitle = title.ifBlank { "UK Fishing Live Session" }
            repository.startLiveStream(safeTitle, "UK Waters", fishType)
                .onSuccess { streamId ->
                    repository.getLiveKitToken(streamId)
                        .onSuccess { token ->
                            liveKit.start(token.url!!, token.token!!)
                                .onSuccess {
                                    // Counters, comments and elapsed time are reset before
                                    // isLiveStreaming turns true, so the studio never shows
                                    // figures left from an earlier broadcast.
                                    activeLiveStreamId = streamId
                                    liveStreamTitle.value = safeTitle
                                    liveStreamFishType.value = fishType
                                    liveStreamViewers.value = 0
                                    liveStreamLikes.value = 0
                                    liveStreamElapsedSeconds.value = 0
                                    liveComments.value = emptyList()
                                    isLiveStreaming.value = true
                                    // Any timer from an earlier broadcast is cancelled first, so
                                    // only one extension loop runs.
                                    liveTimerJob?.cancel()
                                    liveTimerJob = viewModelScope.launch {
                                        while (true) {
                                            delay(60_000L)
                                            // Checked after each 60-second wait, so the loop ends
                                            // within a minute of the broadcast stopping or being
                                            // replaced by another stream id.
                                            if (!isLiveStreaming.value || activeLiveStreamId != streamId) break
                                            repository.extendLiveStream(streamId)
                                                .onSuccess { durationSeconds ->
                                                    liveStreamElapsedSeconds.value = durationSeconds
                                                }
                                                .onFailure { error ->
                                                    stopLiveStream()
                                                    // stopLiveStream cancels this very job, but the
                                                    // assignment does not suspend, so the error text is
                                                    // still set before the coroutine stops.
                                                    callErrorMessage.value = error.message
                                                }
                                        }
                                    }
                                }
                                .onFailure { error ->
                                    repository.endLiveStream(streamId, 0)
                                    callErrorMessage.value = error.message
                                        ?: "Unable to connect to FishTok Live."
                                }
                        }
                        .onFailure { error ->
                            repository.endLiveStream(streamId, 0)
                            callErrorMessage.value = error.message
                                ?: "Unable to authorise FishTok Live."
                        }
                }
                .onFailure { error ->
                    callErrorMessage.value = error.message
                        ?: "Unable to start the live stream."
                }
        }
    }


    /**
     * isLiveStreaming is set to false first, so a timer loop that wakes up breaks on its own
     * check. The stream id is captured before it is cleared, so the end request still knows which
     * stream to close; the live list is then refreshed.
     */
    fun stopLiveStream() {
        isLiveStreaming.value = false
        liveTimerJob?.cancel()
        liveTimerJob = null
        liveKit.stop()
        val streamId = activeLiveStreamId
        if (streamId != null) {
            // The viewer count sent is the local liveStreamViewers value; nothing in this class
            // changes it after the reset to 0 at start.
            viewModelScope.launch { repository.endLiveStream(streamId, liveStreamViewers.value) }
        }
        activeLiveStreamId = null
        viewModelScope.launch { repository.fetchLiveStreams() }
    }

    /**
     * Only a post marked live is converted, and only while the user is neither broadcasting nor
     * already watching. Its view count becomes the initial viewerCount, and its fishType becomes
     * fishTarget.
     */
    fun joinLiveStream(video: VideoPost) {
        if (video.isLive && !isLiveStreaming.value && activeLiveViewer.value == null) {
            joinLiveStream(
                LiveStream(
                    id = video.id,
                    userId = video.userId,
                    username = video.username,
                    userAvatar = video.userAvatar,
                    title = video.title,
                    location = video.location,
                    fishTarget = video.fishType,
                    viewerCount = video.views,
                    thumbnail = video.thumbnail
                )
            )
        }
    }

    /**
     * The guard is repeated here because this overload is also public. The token comes first and
     * the liveKit join second, and activeLiveViewer is set only when the join succeeds.
     */
    fun joinLiveStream(stream: LiveStream) {
        if (isLiveStreaming.value || activeLiveViewer.value != null) return
        viewModelScope.launch {
            repository.getLiveKitToken(stream.id)
                .onSuccess { token ->
                    liveKit.join(token.url!!, token.token!!)
                        .onSuccess {
                            activeLiveViewer.value = stream
                            // joinLiveStreamPolling runs in its own coroutine, so the heartbeat
                            // job below starts without waiting for it.
                            viewModelScope.launch { joinLiveStreamPolling() }
                            liveViewerJob?.cancel()
                            liveViewerJob = viewModelScope.launch {
                                while (true) {
                                    delay(60_000L)
                                    // The loop stops once the viewer leaves or moves to a
                                    // different stream id. When an extension fails, the viewer is
                                    // taken out of the stream with the server's message.
                                    if (activeLiveViewer.value?.id != stream.id) break
                                    repository.extendLiveViewer(stream.id)
                                        .onFailure {
                                            leaveLiveStream(it.message)
                                        }
                                }
                            }
                        }
                        .onFailure { error ->
                            callErrorMessage.value = error.message
                                ?: "Unable to join this live stream."
                        }
                }
                .onFailure { error ->
                    callErrorMessage.value = error.message
                        ?: "This live stream is no longer available."
                }
        }
    }

    /**
     * A null message leaves callErrorMessage as it was, so a plain leave does not clear an earlier
     * error.
     */
    fun leaveLiveStream(message: String? = null) {
        liveViewerJob?.cancel()
        liveViewerJob = null
        activeLiveViewer.value = null
        liveKit.stop()
        if (message != null) callErrorMessage.value = message
    }

    /**
     * A live session ends with the screen: the camera and microphone are released, and a broadcast
     * is ended on the server, on a scope of its own because viewModelScope is cancelled by now.
     */
    override fun onCleared() {
        liveKit.stop()
        val streamId = activeLiveStreamId ?: return
        // The new scope is not tied to the ViewModel, so the end request can still run after
        // clearing; nothing keeps a reference to it.
        CoroutineScope(Dispatchers.IO).launch { repository.endLiveStream(streamId, liveStreamViewers.value) }
    }

    fun addLiveStreamLike() {
        // Local reaction only.
        liveStreamLikes.value += 1
    }

    /**
     * Blank text is ignored. The line is prefixed with the signed-in username, or "You" when
     * nobody is signed in, so a post of "nice fish" by angler appears as "angler: nice fish"; it
     * is stored locally only.
     */
    fun postLiveComment(text: String) {
        if (text.isNotBlank()) {
            val username = currentUser.value?.username ?: "You"
            liveComments.value = liveComments.value + "$username: $text"
        }
    }

    // Alias for postLiveComment.
    fun addLiveComment(text: String) = postLiveComment(text)

    /**
     * The flag flips first, and then its new value is sent to liveKit, so the UI shows the change
     * before the media layer applies it.
     */
    fun toggleMic() {
        isMicMuted.value = !isMicMuted.value
        viewModelScope.launch { liveKit.setMicrophoneMuted(isMicMuted.value) }
    }

    fun attachLivePreview(renderer: SurfaceViewRenderer) {
        liveKit.attachRenderer(renderer)
    }

    fun flipCamera() {
        isFrontCamera.value = !isFrontCamera.value
    }

    fun setLiveFilter(filter: String) {
        selectedLiveFilter.value = filter
    }

    /**
     * Does nothing without a signed-in user. The listing is built locally with "active" status,
     * the user as seller, and defaults for a blank location or image. The add dialog closes after
     * the repository call returns, whatever its outcome.
     */
    fun addListing(
        title: String,
        price: Double,
        category: String,
        location: String,
        description: String,
        imageUrl: String,
        buyNowUrl: String
    ) {
        val user = currentUser.value ?: return
        // The id is the clock's milliseconds modulo 100000, so it falls in 0..99999; a reading
        // ending in 123456 gives 23456. It repeats every 100 seconds.
        val newId = (System.currentTimeMillis() % 100000).toInt()
        val newListing = MarketplaceListing(
            id = newId,
            userId = user.id,
            seller = user.username,
            location = location.ifBlank { "UK" },
            title = title,
            price = price,
            category = category,
            description = description,
            image = imageUrl.ifBlank { "https://images.unsplash.com/photo-1544551763-46a013bb70d5?w=600&auto=format&fit=crop&q=80" },
            buyNowUrl = buyNowUrl,
            status = "active"
        )
        viewModelScope.launch {
            repository.addListing(newListing)
            activeAddListingDialog.value = false
        }
    }

    fun deleteListing(listingId: Int) {
        viewModelScope.launch {
            repository.deleteListing(listingId)
        }
    }

    /**
     * The message sound plays before the send starts, and the contact-seller dialog closes only
     * after the repository call returns.
     */
    fun sendMessage(toUserId: Int, toUsername: String, text: String, listingId: Int? = null, listingTitle: String? = null) {
        val user = currentUser.value ?: return
        FishTokSoundManager.playMessageNotificationSound(getApplication(), false)
        viewModelScope.launch {
            repository.sendMessage(user, toUserId, toUsername, text, listingId, listingTitle)
            activeContactSeller.value = null
        }
    }

    // --- Audio & Video Calling ---
    fun startCall(otherUsername: String, otherAvatar: String, isVideo: Boolean) {
        // The call dialog and ringing start at once, in the connecting state and with no call id,
        // before the server answers.
        callErrorMessage.value = null
        activeCallDialog.value = CallState(
            otherUsername = otherUsername,
            otherAvatar = otherAvatar,
            isVideo = isVideo,
            durationSeconds = 0,
            isMuted = false,
            isCameraOn = isVideo,
            isSpeakerOn = true,
            isConnecting = true,
            isFrontCamera = true
        )
        FishTokSoundManager.startRinging(getApplication())
        // Captured right after incrementing. If endCall or another startCall runs before the reply
        // arrives, callAttempt no longer equals attempt and this reply is treated as stale.
        val attempt = ++callAttempt
        viewModelScope.launch {
            repository.initiateCall(otherUsername, isVideo)
                // An untrusted room address fails here, before the page opens, and is shown below.
                .mapCatching { call -> call.also { withCallToken(it.roomUrl) } }
                .onSuccess { call ->
                    val current = activeCallDialog.value
                    // A stale reply, or a dialog already closed, sends the new call id back to
                    // repository.endCall, so the server does not keep ringing the other user.
                    if (current != null && callAttempt == attempt) {
                        activeCallDialog.value = current.copy(callId = call.callId)
                        activeInAppBrowser.value = InAppBrowserRequest(
                            url = withCallToken(call.roomUrl),
                            initialTitle = if (isVideo) "FishTok video call" else "FishTok voice call"
                        )
                        startCallTimer()
                        monitorOutgoingCallStatus(call.callId)
                    } else {
                        // Reached when the user has hung up or started another call; the call the
                        // server just created is ended.
                        repository.endCall(call.callId)
                    }

                }
                .onFailure { error ->
                    if (callAttempt == attempt) {
                        // The failure is shown only for the current attempt; a stale failure
                        // leaves the newer call's dialog alone.
                        FishTokSoundManager.stopRinging()
                        activeCallDialog.value = null
                        callErrorMessage.value = error.message ?: "Unable to start the call."
                    }
                }
        }
    }

    /**
     * Without a call id in the dialog, no timer starts. Each second, durationSeconds rises by one
     * while the dialog keeps the same call id, so after 65 ticks it reads 65; closing the dialog
     * or switching calls ends the loop.
     */
    private fun startCallTimer() {
        activeCallDialog.value?.callId?.let { callId ->
            viewModelScope.launch {
                while (true) {
                    delay(1_000)
                    if (activeCallDialog.value?.callId != callId) break
                    activeCallDialog.value = activeCallDialog.value?.copy(
                        durationSeconds = activeCallDialog.value!!.durationSeconds + 1
                    ) ?: break
                }
            }
        }
    }

    /**
     * Used for outgoing calls and for accepted incoming calls alike. It polls the call's status
     * once a second for as long as the dialog shows this call id.
     */
    private fun monitorOutgoingCallStatus(callId: String) {
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = viewModelScope.launch {
            while (activeCallDialog.value?.callId == callId) {
                val status = repository.getCallStatus(callId)?.lowercase()
                // The status request suspends, so the dialog is checked again afterwards; a
                // hang-up during the request must not be overwritten by a stale status.
                if (activeCallDialog.value?.callId != callId) break
                when (status) {
                    "accepted" -> {
                        // The connected sound plays only on the first "accepted" status, while the
                        // dialog is still connecting; later polls only keep isConnecting false.
                        if (activeCallDialog.value?.isConnecting == true) {
                            FishTokSoundManager.playCallConnectedSound(getApplication())
                        }
                        activeCallDialog.value = activeCallDialog.value?.copy(
                            isConnecting = false
                        )
                    }
                    "missed", "ended", "cancelled", "declined" -> {
                        // Any of these four statuses closes both the dialog and the room page and
                        // ends the loop. An unknown or null status just waits for the next poll.
                        FishTokSoundManager.playCallEndedSound(getApplication())
                        activeCallDialog.value = null
                        activeInAppBrowser.value = null
                        break
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Incrementing callAttempt first makes any startCall reply still on its way stale, so that
     * reply ends its own call on the server. Both the dialog and the room page close at once.
     */
    fun endCall() {
        callAttempt++
        val current = activeCallDialog.value
        FishTokSoundManager.playCallEndedSound(getApplication())
        outgoingCallStatusJob?.cancel()
        outgoingCallStatusJob = null
        activeCallDialog.value = null
        activeInAppBrowser.value = null
        if (current != null) {
            // The id may still be null when the server has not yet returned one; it is passed to
            // endCallOnServer as it is.
            val id = current.callId
            viewModelScope.launch { endCallOnServer(id) }
        }
    }

    fun acceptCall() {
        val current = activeIncomingCall.value ?: return
        val id = current.callId
        // A popup without a call id cannot be answered, so the method returns with the ringtone
        // still playing.
        if (id.isNullOrBlank()) return
        FishTokSoundManager.stopRinging()
        viewModelScope.launch {
            // The ringtone stops before the answer request. On failure, an untrusted room address
            // included (mapCatching checks it before the page opens), the incoming popup stays
            // open while the ringtone stays silent.
            repository.answerCall(id).mapCatching { call -> call.also { withCallToken(it.roomUrl) } }.onSuccess { call ->
                activeIncomingCall.value = null
                lastIncomingCallId = null
                // The dialog reuses the popup's fields but starts connected, with the id the
                // server returned. Setting it also pauses the incoming-call poll while the call
                // lasts.
                activeCallDialog.value = current.copy(isConnecting = false, callId = call.callId)
                activeInAppBrowser.value = InAppBrowserRequest(
                    url = withCallToken(call.roomUrl),
                    initialTitle = if (current.isVideo) "FishTok video call" else "FishTok voice call"
                )
                startCallTimer()
                monitorOutgoingCallStatus(call.callId)
            }.onFailure { error ->
                callErrorMessage.value = error.message ?: "Unable to answer the call."
            }
        }
    }

    /**
     * The popup and ringtone are cleared locally even when there is no id; the server is told only
     * when a non-blank id exists.
     */
    fun declineCall() {
        val id = activeIncomingCall.value?.callId
        activeIncomingCall.value = null
        lastIncomingCallId = null
        FishTokSoundManager.stopRinging()
        if (!id.isNullOrBlank()) viewModelScope.launch { repository.endCall(id) }
    }

    /**
     * Only an https room page at service.example, on the default port and at /video-call.html, is
     * accepted. Any other address makes require throw IllegalArgumentException, so the call token
     * is never attached to it; the callers check the address in mapCatching first.
     */
    private fun withCallToken(roomUrl: String): String {
        val uri = Uri.parse(roomUrl)
        require(
            uri.scheme == "https" &&
                uri.host == "service.example" &&
                (uri.port == -1 || uri.port == 443) &&
                uri.path == "/video-call.html"
        ) { "The call server returned an untrusted address." }
        // The token goes into the URL fragment, which a browser does not send in HTTP requests;
        // Uri.encode escapes it, so a space becomes %20. With no token, the checked address is
        // returned as it is.
        val token = FishTokApiClient.authToken.orEmpty()
        if (token.isBlank()) return roomUrl
        return "$roomUrl#token=${Uri.encode(token)}"
    }

    /**
     * When no dialog is open, ?.copy skips the call and its argument is never evaluated, so the !!
     * cannot run; each of these four toggles works the same way.
     */
    fun toggleCallMute() {
        activeCallDialog.value = activeCallDialog.value?.copy(isMuted = !activeCallDialog.value!!.isMuted)
    }

    fun toggleCallVideo() {
        activeCallDialog.value = activeCallDialog.value?.copy(isCameraOn = !activeCallDialog.value!!.isCameraOn)
    }

    fun toggleCallSpeaker() {
        activeCallDialog.value = activeCallDialog.value?.copy(isSpeakerOn = !activeCallDialog.value!!.isSpeakerOn)
    }

    fun toggleCallCameraFlip() {
        activeCallDialog.value = activeCallDialog.value?.copy(isFrontCamera = !activeCallDialog.value!!.isFrontCamera)
    }

    // Real Backend Auth Actions
    fun login(identifier: String, pass: String, onComplete: ((Boolean) -> Unit)? = null) {
        // The loading flag and both messages are reset before the request, so the dialog shows
        // only this attempt's outcome.
        isAuthLoading.value = true
        authErrorMessage.value = null
        authSuccessMessage.value = null
        viewModelScope.launch {
            val result = repository.login(identifier, pass)
            isAuthLoading.value = false
            if (result.isSuccess) {
                val user = result.getOrNull()
                val welcome = user?.displayName ?: identifier
                authSuccessMessage.value = "Successfully logged in as $welcome!"
                // The success message stays up for 600 ms before the dialog closes and onComplete
                // receives true; the welcome uses the display name, or the typed identifier when
                // no user came back.
                delay(600)
                activeAuthDialog.value = false
                onComplete?.invoke(true)
            } else {
                authErrorMessage.value = result.exceptionOrNull()?.message ?: "Login failed. Please check your credentials."
                onComplete?.invoke(false)
            }
        }
    }

    /**
     * Works like login: the welcome names the username as typed, and on failure the server's
     * message or a fixed fallback is shown.
     */
    fun register(username: String, email: String, pass: String, onComplete: ((Boolean) -> Unit)? = null) {
        isAuthLoading.value = true
        authErrorMessage.value = null
        authSuccessMessage.value = null
        viewModelScope.launch {
            val result = repository.register(username, email, pass)
            isAuthLoading.value = false
            if (result.isSuccess) {
                authSuccessMessage.value = "Welcome to FishTok UK, @$username!"
                delay(600)
                activeAuthDialog.value = false
                onComplete?.invoke(true)
            } else {
                authErrorMessage.value = result.exceptionOrNull()?.message ?: "Registration failed."
                onComplete?.invoke(false)
            }
        }
    }

    fun logout() {
        // Clear any open dialog or navigation state before the logout request.
        activeCommentsVideo.value = null
        activeShareVideo.value = null
        activeShareListing.value = null
        activeProductDetail.value = null
        activeContactSeller.value = null
        activeLakeDetail.value = null
        activeMarketDetail.value = null
        activeNotificationCenter.value = false
        activeAddListingDialog.value = false
        activeEditProfileDialog.value = false
        activeSettingsDialog.value = false
        activeAuthDialog.value = false
        selectedUserProfile.value = null
        activeChatUser.value = null
        // The tab goes back to MESSAGES, the same tab a new ViewModel starts on.
        currentTab.value = AppTab.MESSAGES
        authErrorMessage.value = null
        authSuccessMessage.value = null
        isAuthLoading.value = false

        // The repository logout runs after the local state is cleared, so the screens stop showing
        // user content before the request finishes.
        viewModelScope.launch {
            repository.logout()
        }
    }

    /**
     * The edit dialog closes after the repository call returns, whether or not the update
     * succeeded.
     */
    fun updateProfile(displayName: String, bio: String, avatar: String, cover: String) {
        viewModelScope.launch {
            repository.updateProfile(displayName, bio, avatar, cover)
            activeEditProfileDialog.value = false
        }
    }

    /**
     * These three notification actions only call the repository; the notification list and unread
     * count update through their flows.
     */
    fun markNotificationsRead() {
        viewModelScope.launch {
            repository.markNotificationsRead()
        }
    }

    fun deleteNotification(id: Int) {
        viewModelScope.launch {
            repository.deleteNotification(id)
        }
    }

    fun clearAllNotifications() {
        viewModelScope.launch {
            repository.clearAllNotifications()
        }
    }

    /**
     * Returns the repository's list synchronously on the caller's thread, with no coroutine.
     */
    fun getTideStations(): List<TideStation> {
        return repository.getTideStations()
    }
}
