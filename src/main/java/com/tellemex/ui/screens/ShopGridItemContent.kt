/*
 * Renders a marketplace listing card for each index of a lazy shop grid and connects its two
 * actions to the view model. ShopGridItemContent looks up the listing at the requested index and
 * passes MarketplaceProductCard two callbacks. Tapping the card stores the listing as the view
 * model's activeProductDetail, and the Message button stores it as activeContactSeller. The card
 * holds no state of its own: it only draws fields of the listing and calls back.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokCardLightBg
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.util.Locale

class ShopGridItemContent(
  private val items: List<MarketplaceListing>,
  private val viewModel: FishTokViewModel,
) {
  /**
   * index must be a valid position in items, or the list lookup throws IndexOutOfBoundsException.
   */
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    val listing = items[index]
    // Each lambda captures the listing for this call, so a tap reports the item drawn at this
    // index.
    MarketplaceProductCard(
      listing = listing,
      onViewDetails = { viewModel.activeProductDetail.value = listing },
      onMessageSeller = { viewModel.activeContactSeller.value = listing }
    )
  }
}

/**
 * One marketplace listing in the shop grid: photo, title, price, seller and place. A tap on the
 * card opens the details; the Message button contacts the seller.
 */
@Composable
fun MarketplaceProductCard(
  listing: MarketplaceListing,
  onViewDetails: () -> Unit,
  onMessageSeller: () -> Unit,
) {
  // The whole card is one click target for the details view, but the inner button handles its own
  // taps, so pressing Message does not also open the details.
  Surface(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onViewDetails),
    shape = RoundedCornerShape(12.dp),
    color = FishTokCardBg,
    border = BorderStroke(1.dp, FishTokBorder)
  ) {
    Column {
      // aspectRatio(1f) makes the image square, with its height equal to the card width, and Crop
      // fills that square by trimming the overflow. The light background shows wherever the photo
      // does not cover it.
      AsyncImage(
        model = listing.image,
        contentDescription = listing.title,
        modifier = Modifier
          .fillMaxWidth()
          .aspectRatio(1f)
          .background(FishTokCardLightBg),
        contentScale = ContentScale.Crop
      )
      Column(modifier = Modifier.padding(8.dp)) {
        Text(
          text = listing.title,
          color = FishTokTextPrimary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
        )
        // Locale.UK keeps a dot as the decimal separator on any device, so a price of 12.5 shows
        // as £12.50.
        Text(
          text = String.format(Locale.UK, "£%.2f", listing.price),
          color = FishTokSecondary,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold
        )
        // Seller and place share one line: seller reelking and location Bristol give "@reelking •
        // Bristol", cut with an ellipsis when too long.
        Text(
          text = "@${listing.seller} \u2022 ${listing.location}",
          color = FishTokTextSecondary,
          fontSize = 10.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(6.dp))
        Button(
          onClick = onMessageSeller,
          modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
          colors = ButtonDefaults.buttonColors(
            containerColor = FishTokSecondary,
            contentColor = FishTokDarkBg
          ),
          contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
          // The icon has no description because the Message text beside it already labels the
          // button. The leading space in that text separates it from the icon.
          Icon(imageVector = Icons.Filled.Chat, contentDescription = null, modifier = Modifier.size(13.dp))
          Text(text = " Message", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
      }
    }
  }
}
