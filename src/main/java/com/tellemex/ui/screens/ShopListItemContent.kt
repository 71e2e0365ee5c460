/*
 * Draws the category chip at a given index and makes that category the selected one on tap. The
 * chip counts as selected when its category equals the current value of selectedCategory, and that
 * choice sets the fill, border, text colour and font weight. A tap writes the category into the
 * view model's selectedShopCategory.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokPrimaryContainer
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel
import java.util.Locale

// Category filter chip in the shop's category row

class ShopListItemContent(
  private val items: List<String>,
  private val viewModel: FishTokViewModel,
  private val selectedCategory: State<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val cat = items[index]
    // Reading the State value here means the chip recomposes when the selected category changes.
    val isSel = selectedCategory.value == cat
    val shape = RoundedCornerShape(16.dp)
    val bg = if (isSel) {
      FishTokPrimaryContainer
    } else {
      FishTokCardBg
    }
    val brdColor = if (isSel) {
      FishTokSecondary
    } else {
      FishTokBorder
    }
    Surface(
      modifier = Modifier.clickable(onClick = { viewModel.selectedShopCategory.value = cat }),
      shape = shape,
      color = bg,
      border = BorderStroke(1.dp, brdColor)
    ) {
      // The raw value "all" gets a fixed label. Other categories get their first character
      // upper-cased, so "lures" becomes "Lures".
      val label = if (cat == "all") {
        "All Tackle"
      } else {
        // The empty check is needed because substring(0, 1) would throw on an empty string.
        if (cat.isNotEmpty()) {
          // Locale.ROOT keeps the upper-casing the same whatever the device language.
          cat.substring(0, 1).uppercase(Locale.ROOT) + cat.substring(1)
        } else {
          cat
        }
      }
      Text(
        text = label,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (isSel) {
          FishTokSecondary
        } else {
          FishTokTextSecondary
        },
        fontSize = 12.sp,
        fontWeight = if (isSel) {
          FontWeight.Bold
        } else {
          FontWeight.Medium
        }
      )
    }
  }
}
