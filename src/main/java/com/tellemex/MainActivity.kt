/*
 * Hosts the Compose UI. The activity creates notification channels, sets the content, and on each
 * start re-applies the Messenger alert setting when alerts are enabled. FishTokMainApp collects
 * StateFlows from the shared FishTokViewModel and turns each nullable or boolean "active" value
 * into a screen, dialog or overlay. A non-null or true value shows its dialog, and the dialog's
 * callbacks hide it again by writing null or false back into the same state. Call permissions are
 * requested when a call dialog appears. A denied permission becomes a call error snackbar that
 * clears itself after four seconds.
 */
package com.tellemex

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.tellemex.notification.FishTokNotificationManager
import com.tellemex.notification.MessengerAlertService
import com.tellemex.ui.components.AddListingDialog
import com.tellemex.ui.components.AnglerProfileDialog
import com.tellemex.ui.components.AuthDialog
import com.tellemex.ui.components.ContactSellerDialog
import com.tellemex.ui.components.EditProfileDialog
import com.tellemex.ui.components.FishTokInAppBrowserDialog
import com.tellemex.ui.components.FishTokTopBar
import com.tellemex.ui.components.NotificationCenterSheet
import com.tellemex.ui.components.ProductDetailDialog
import com.tellemex.ui.components.RingingCallPanel
import com.tellemex.ui.components.ShareDialog
import com.tellemex.ui.components.UserSettingsDialog
import com.tellemex.ui.components.VideoCommentsSheet
import com.tellemex.ui.screens.AuthScreen
import com.tellemex.ui.screens.HomeScreen
import com.tellemex.ui.screens.LiveViewingStudio
import com.tellemex.ui.screens.MessengerScreen
import com.tellemex.ui.theme.FishTokTheme
import com.tellemex.ui.theme.fishTokDarkBg
import com.tellemex.ui.viewmodel.AppTab
import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * viewModels() creates this lazily and keeps it across configuration changes, so every
     * composable below shares this one instance.
     */
    private val viewModel: FishTokViewModel by viewModels()

    /**
     * Runs each time the activity becomes visible again. When alerts are enabled, the enabled
     * state is applied again. Any exception is caught and shown as a long toast, so starting the
     * activity goes on.
     */
    override fun onStart() {
        super.onStart()
        if (MessengerAlertService.enabled(this)) {
            try {
                MessengerAlertService.setEnabled(this, true)
            } catch (error: Exception) {
                Toast.makeText(
                    this,
                    "Background alerts could not restart. Check Messenger notification settings.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Channels are registered before setContent, so they already exist before any UI code runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Create notification channels
        FishTokNotificationManager.initNotificationChannels(this)

        setContent {
            FishTokTheme {
                FishTokMainApp(viewModel)
            }
        }
    }
}

/**
 * Root composable. Both permission effects sit above the auth gate, so they run even while only
 * AuthScreen is shown. Everything from the Scaffold onward is composed only once currentUser is
 * non-null.
 */
@Composable
fun FishTokMainApp(viewModel: FishTokViewModel) {
    val context = LocalContext.current
    
    // Each collectAsState reads a view-model StateFlow and recomposes this function when that
    // value changes.
    val currentTab by viewModel.currentTab.collectAsState()
    val unreadNotificationCount by viewModel.unreadNotificationCount.collectAsState()
    val notifications by viewModel.notifications.collectAsState()
    
    // Notification permission request (Android 13 / SDK 33 and above)
    val notifPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
        onResult = { }
    )
    // Keyed on Unit, so this runs once when FishTokMainApp enters composition. The result callback
    // is empty, so granting or denying changes nothing here.
    LaunchedEffect(Unit) {
        // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so no request
        // is made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                notifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    
    // Each value below drives one overlay further down; null or false keeps that overlay hidden.
    val activeInAppBrowser by viewModel.activeInAppBrowser.collectAsState()
    val activeCommentsVideo by viewModel.activeCommentsVideo.collectAsState()
    val activeShareVideo by viewModel.activeShareVideo.collectAsState()
    val activeProductDetail by viewModel.activeProductDetail.collectAsState()
    val activeContactSeller by viewModel.activeContactSeller.collectAsState()
    val activeCallDialog by viewModel.activeCallDialog.collectAsState()
    val activeIncomingCall by viewModel.activeIncomingCall.collectAsState()
    val callErrorMessage by viewModel.callErrorMessage.collectAsState()
    val activeNotificationCenter by viewModel.activeNotificationCenter.collectAsState()
    val activeAddListingDialog by viewModel.activeAddListingDialog.collectAsState()
    val activeEditProfileDialog by viewModel.activeEditProfileDialog.collectAsState()
    val activeAuthDialog by viewModel.activeAuthDialog.collectAsState()
    val activeSettingsDialog by viewModel.activeSettingsDialog.collectAsState()
    val activeLiveViewer by viewModel.activeLiveViewer.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val isAuthLoading by viewModel.isAuthLoading.collectAsState()
    val authErrorMessage by viewModel.authErrorMessage.collectAsState()
    val authSuccessMessage by viewModel.authSuccessMessage.collectAsState()

    val selectedUserProfile by viewModel.selectedUserProfile.collectAsState()

    val currentUser by viewModel.currentUser.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    // The profile dialog looks up the lowercased username in this collection.
    val onlineUsernames by viewModel.onlineUsernames.collectAsState()

    // Permissions state for video / audio calls
    val callPermissionsLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            val audioGranted = permissions[android.Manifest.permission.RECORD_AUDIO] ?: false
            if (!audioGranted) {
                // A permission missing from the result map counts as denied because of ?: false.
                // Only the first failure is reported, so a denied microphone hides any camera
                // denial.
                viewModel.callErrorMessage.value = "Microphone permission is required for calls."
            } else {
                // The delegated state is read when the result arrives, not when the launcher was
                // made. If no call is active by then, the call is treated as voice-only and the
                // camera is not checked.
                val isVideo = activeCallDialog?.isVideo ?: false
                if (isVideo) {
                    val cameraGranted = permissions[android.Manifest.permission.CAMERA] ?: false
                    if (!cameraGranted) {
                        viewModel.callErrorMessage.value = "Camera permission is required for video calls."
                    }
                }
            }
        }
    )

    // Request permissions on launch of call UI
    LaunchedEffect(activeCallDialog?.isVideo) {
        // The effect is keyed on isVideo, so it reruns when a call appears (null to a boolean),
        // when its kind changes, or when it ends, where call is null and nothing happens. A new
        // call of the same kind with no null in between does not rerun it. Example: a voice call
        // lists only RECORD_AUDIO, while a video call lists RECORD_AUDIO and CAMERA.
        val call = activeCallDialog
        if (call != null) {
            val permissionsToRequest = mutableListOf<String>()
            permissionsToRequest.add(android.Manifest.permission.RECORD_AUDIO)
            if (call.isVideo) {
                permissionsToRequest.add(android.Manifest.permission.CAMERA)
            }
            // The launcher opens only if at least one listed permission is missing, and it is sent
            // the whole list, including any already granted.
            val hasAll = permissionsToRequest.all { perm ->
                ContextCompat.checkSelfPermission(context, perm) == android.content.pm.PackageManager.PERMISSION_GRANTED
            }
            if (!hasAll) {
                callPermissionsLauncher.launch(permissionsToRequest.toTypedArray())
            }
        }
    }

    // Auth gate
    if (currentUser == null) {
        // Returning here skips the Scaffold and every overlay, so dialogs and the error snackbar
        // stay hidden even if their state is set.
        AuthScreen(viewModel)
        return
    }

    // Main Application flow
    Scaffold(
        containerColor = fishTokDarkBg,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
        topBar = {
            FishTokTopBar(
                selectedTab = currentTab,
                unreadCount = unreadNotificationCount,
                onNotificationClick = { viewModel.activeNotificationCenter.value = true },
                onTriggerFeedAlert = { viewModel.triggerManualFeedAlert() },
                onMessagesClick = { viewModel.selectTab(AppTab.MESSAGES) },
                profile = currentUser,
                isOnline = isOnline,
                showDot = appSettings.showOnlineStatus,
                onProfileClick = { viewModel.activeSettingsDialog.value = true }
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(fishTokDarkBg)
        ) {
            // Render active main screen
            if (currentTab == AppTab.HOME) HomeScreen(viewModel) else MessengerScreen(viewModel)

            // Render optional overlays
            if (activeLiveViewer != null) {
                // Children of a Box are drawn in order, so the live viewer covers the main screen
                // and the overlays composed after it stack on top of it.
                LiveViewingStudio(activeLiveViewer!!, viewModel)
            }

            // Render dialogs conditionally
            activeCommentsVideo?.let { video ->
                val comments by viewModel.getCommentsForVideo(video.id).collectAsState(initial = emptyList())
                // The comments flow is collected with an empty initial list, so the sheet shows no
                // comments until getCommentsForVideo emits.
                VideoCommentsSheet(
                    video = video,
                    comments = comments,
                    onClose = { viewModel.closeComments() },
                    onAddComment = { text -> viewModel.addComment(video.id, text) }
                )
            }

            if (activeShareVideo != null) {
                // The share link is built here from the video id rather than read from the video.
                ShareDialog(
                    videoTitle = activeShareVideo!!.title,
                    videoLink = "https://videos.example/watch?v=${activeShareVideo!!.id}",
                    onClose = { viewModel.closeShare() }
                )
            }

            // Contact swaps one dialog for the other. It clears the product detail and puts the
            // same listing into activeContactSeller. Links go to openBrowser with their title.
            activeProductDetail?.let { listing ->
                ProductDetailDialog(
                    listing = listing,
                    onClose = { viewModel.activeProductDetail.value = null },
                    onContact = {
                        viewModel.activeProductDetail.value = null
                        viewModel.activeContactSeller.value = listing
                    },
                    onTranslate = { },
                    onShare = {
                        viewModel.activeProductDetail.value = null
                        viewModel.activeShareVideo.value = null // dismiss any other share dialogs
                    },
                    onOpenUrl = { url, title ->
                        viewModel.openBrowser(url, title)
                    }
                )
            }

            // The message carries the listing's id and title along with the seller's userId and
            // name. This callback does not clear activeContactSeller itself.
            activeContactSeller?.let { listing ->
                ContactSellerDialog(
                    listing = listing,
                    onClose = { viewModel.activeContactSeller.value = null },
                    onSendMessage = { text ->
                        viewModel.sendMessage(
                            toUserId = listing.userId,
                            toUsername = listing.seller,
                            text = text,
                            listingId = listing.id,
                            listingTitle = listing.title
                        )
                    }
                )
            }

            // Ringing call panel, shown only while no in-app browser is open
            activeCallDialog?.let { call ->
                if (activeInAppBrowser == null) {
                    // Dismissing with back or an outside tap ends the call rather than only hiding
                    // the panel. usePlatformDefaultWidth = false lets the panel size itself beyond
                    // the default dialog width.
                    Dialog(
                        onDismissRequest = { viewModel.endCall() },
                        properties = DialogProperties(usePlatformDefaultWidth = false)
                    ) {
                        RingingCallPanel(
                            username = call.otherUsername,
                            avatar = call.otherAvatar,
                            onHangUp = { viewModel.endCall() }
                        )
                    }
                }
            }

            // Incoming Call AlertDialog
            if (activeIncomingCall != null) {
                // Copied into a local so the title and text lambdas share one non-null value.
                val call = activeIncomingCall!!
                // Dismissing outside the two buttons counts as a decline.
                AlertDialog(
                    onDismissRequest = { viewModel.declineCall() },
                    confirmButton = {
                        TextButton(onClick = { viewModel.acceptCall() }) {
                            Text("ACCEPT")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { viewModel.declineCall() }) {
                            Text("DECLINE")
                        }
                    },
                    title = {
                        Text("Incoming ${if (call.isVideo) "video" else "voice"} call")
                    },
                    text = {
                        Text("@${call.otherUsername} is calling you.")
                    }
                )
            }

            // Tapping a notification first closes the sheet, then picks a tab by type. Only
            // MESSAGE opens Messages; every other type, listed or unknown, opens Home. Deletion
            // passes the notification's index in the list.
            if (activeNotificationCenter) {
                NotificationCenterSheet(
                    notifications = notifications,
                    onClose = { viewModel.activeNotificationCenter.value = false },
                    onMarkRead = { viewModel.markNotificationsRead() },
                    onClearAll = { viewModel.clearAllNotifications() },
                    onClickNotification = { notif ->
                        viewModel.activeNotificationCenter.value = false
                        when (notif.type) {
                            "MESSAGE" -> viewModel.selectTab(AppTab.MESSAGES)
                            "LIKE", "COMMENT", "NEW_POST", "LIVE" -> viewModel.selectTab(AppTab.HOME)
                            else -> viewModel.selectTab(AppTab.HOME)
                        }
                    },
                    onDeleteNotification = { index -> viewModel.deleteNotification(index) }
                )
            }

            // Add listing modal
            if (activeAddListingDialog) {
                // Seven values pass positionally from the dialog to addListing, so their order
                // must match on both sides.
                AddListingDialog(
                    onClose = { viewModel.activeAddListingDialog.value = false },
                    onAdd = { title, price, cat, loc, desc, img, url ->
                        viewModel.addListing(title, price, cat, loc, desc, img, url)
                    }
                )
            }

            // The dialog starts from currentUser, and its four saved values go to updateProfile in
            // the same positional order.
            if (activeEditProfileDialog && currentUser != null) {
                EditProfileDialog(
                    profile = currentUser!!,
                    onClose = { viewModel.activeEditProfileDialog.value = false },
                    onSave = { name, bio, av, cv ->
                        viewModel.updateProfile(name, bio, av, cv)
                    }
                )
            }

            // Loading, error and success text come from view-model state, so results of login and
            // register show in the open dialog. This callback never closes it on success.
            if (activeAuthDialog) {
                AuthDialog(
                    onClose = { viewModel.activeAuthDialog.value = false },
                    onLogin = { id, pass -> viewModel.login(id, pass) },
                    onRegister = { user, email, pass -> viewModel.register(user, email, pass) },
                    isLoading = isAuthLoading,
                    errorMessage = authErrorMessage,
                    successMessage = authSuccessMessage
                )
            }

            // Settings Dialog
            if (activeSettingsDialog) {
                // Logout closes the settings dialog before calling logout. Whenever currentUser
                // becomes null, the auth gate above replaces the whole scaffold with AuthScreen.
                UserSettingsDialog(
                    settings = appSettings,
                    onClose = { viewModel.activeSettingsDialog.value = false },
                    onUpdate = { updated -> viewModel.updateAppSettings(updated) },
                    onUnmuteUser = { u -> viewModel.unmuteUser(u) },
                    onOpenUrl = { url, title -> viewModel.openBrowser(url, title) },
                    onLogout = {
                        viewModel.activeSettingsDialog.value = false
                        viewModel.logout()
                    }
                )
            }

            // onMessage sets the chat user before closing the profile and switching to Messages.
            // Block closes the profile after blocking. isFollowing comes from a plain call during
            // composition, so it is read again only when this function recomposes.
            if (selectedUserProfile != null) {
                AnglerProfileDialog(
                    user = selectedUserProfile!!,
                    onClose = { viewModel.closeUserProfile() },
                    onMessage = { u ->
                        viewModel.activeChatUser.value = u
                        viewModel.closeUserProfile()
                        viewModel.selectTab(AppTab.MESSAGES)
                    },
                    onOpenMessages = { viewModel.selectTab(AppTab.HOME) },
                    isFollowing = viewModel.isUserFollowed(selectedUserProfile!!.username),
                    onToggleFollow = { u -> viewModel.toggleFollowUser(u) },
                    onBlock = { u ->
                        viewModel.blockUser(u.username)
                        viewModel.closeUserProfile()
                    },
                    isOnline = onlineUsernames.contains(selectedUserProfile!!.username.lowercase()),
                    showOnlineStatus = appSettings.showOnlineStatus,
                    onOpenUrl = { url, title -> viewModel.openBrowser(url, title) }
                )
            }

            if (activeInAppBrowser != null) {
                // Closing the browser while a call dialog exists ends the call instead of calling
                // closeBrowser. The ringing panel is passed as the overlay only while the call
                // isConnecting; otherwise the overlay is null.
                FishTokInAppBrowserDialog(
                    request = activeInAppBrowser!!,
                    onClose = { 
                        if (activeCallDialog != null) {
                            viewModel.endCall()
                        } else {
                            viewModel.closeBrowser() 
                        }
                    },
                    overlay = activeCallDialog?.takeIf { it.isConnecting }?.let { call ->
                        @Composable {
                            RingingCallPanel(
                                username = call.otherUsername,
                                avatar = call.otherAvatar,
                                onHangUp = { viewModel.endCall() }
                            )
                        }
                    }
                )
            }

            // The timer is keyed on the message text, so a different message restarts it. Example:
            // a microphone error at 0 s replaced by a camera error at 2 s clears at 6 s. Setting
            // the same text again emits nothing and does not extend it.
            callErrorMessage?.let { message ->
                // Auto-dismiss the call error after a short delay
                LaunchedEffect(message) {
                    delay(4000L)
                    viewModel.callErrorMessage.value = null
                }
                // DISMISS sets the message to null, which removes this block and cancels its
                // pending timer.
                Snackbar(
                    modifier = Modifier.padding(16.dp),
                    action = {
                        TextButton(onClick = { viewModel.callErrorMessage.value = null }) {
                            Text("DISMISS", color = Color.Red)
                        }
                    }
                ) {
                    Text(message)
                }
            }
        }
    }
}
