/*
 * Draws the entry for one list index: it takes the profile at that index and reads the online flag
 * and the online-status setting from Compose state, so a change to either redraws the entry. It
 * passes these to AnglerStoryItem along with a remembered click callback.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.ui.viewmodel.FishTokViewModel

/** Item content for a lazy list, in the invoke(LazyItemScope, Int) form. */
private class HomeScreenItemContent(
    private val items: List<UserProfile>,
    private val viewModel: FishTokViewModel,
    private val isOnline: State<Boolean>,
    private val appSettings: State<UserAppSettings>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val profile = items[index]
        val currentIsOnline = isOnline.value
        val currentShowOnlineStatus = appSettings.value.showOnlineStatus
        // Keyed on viewModel and profile, so the click lambda is rebuilt only when one of them
        // changes.
        val onAnglerClick = remember(viewModel, profile) { { viewModel.viewUserProfile(profile) } }
        AnglerStoryItem(
            angler = profile,
            isOnline = currentIsOnline,
            showPulse = currentShowOnlineStatus,
            onClick = onAnglerClick
        )
    }
}
