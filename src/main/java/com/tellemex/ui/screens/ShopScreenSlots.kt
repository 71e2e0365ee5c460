package com.tellemex.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextSecondary

// Shared, state-free composable lambdas used by the shop screen.
internal object ShopScreenSlots {
  // Placeholder text of the shop search field.
  internal val searchHint: @Composable () -> Unit = {
    Text(text = "Search rods, reels, tackle...", fontSize = 12.sp, color = FishTokTextSecondary)
  }

  // Leading icon of the shop search field.
  internal val searchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = FishTokSecondary)
  }

  // Content of the "Sell" button.
  internal val sellContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Sell", fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
}
