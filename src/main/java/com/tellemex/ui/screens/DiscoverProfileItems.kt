package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.tellemex.data.model.UserProfile
import com.tellemex.ui.viewmodel.FishTokViewModel

/**
 * Item content for the profile list, drawing one card per angler.
 */
private class DiscoverProfileItems(
    private val items: List<UserProfile>,
    private val viewModel: FishTokViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val angler = items[index]
        AnglerDiscoverCard(
            angler = angler,
            onViewProfile = remember(viewModel, angler) { viewProfileAction(viewModel, angler) }
        )
    }
}
