package com.tellemex.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.ui.viewmodel.FishTokViewModel

class ShopGridItemContent(
  private val items: List<MarketplaceListing>,
  private val viewModel: FishTokViewModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // Captured per item so each card's callbacks publish its own listing to the view model.
    val listing = items[index]
    MarketplaceProductCard(
      listing = listing,
      onViewDetails = { viewModel.activeProductDetail.value = listing },
      onMessageSeller = { viewModel.activeContactSeller.value = listing }
    )
  }
}
