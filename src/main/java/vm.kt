package com.tellemex.ui.viewmodel
import kotlinx.coroutines.flow.*
import com.tellemex.data.model.*
class FishTokViewModel {
    val currentUser: StateFlow<UserProfile?> = MutableStateFlow(null)
    val appSettings: StateFlow<UserAppSettings> = MutableStateFlow(UserAppSettings())
    val isOnline: StateFlow<Boolean> = MutableStateFlow(true)
    val activeChatUser = MutableStateFlow<UserProfile?>(null)
    fun isUserMuted(username: String): Boolean = false
    fun startCall(otherUsername: String, otherAvatar: String, isVideo: Boolean) {}
}
