/*
 * Draws one selectable filter chip per lazy-list index. The index picks a filter string, and
 * comparing it with the current value of the selected-filter state switches the chip's fill,
 * border and label styling. A tap hands the filter to the view model through selectFilterAction.
 * Selection itself lives in the view model and comes back here only through that state.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokCardBg
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.theme.fishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

/**
 * Called once per item with its index; the index must lie within items, or items[index] throws.
 */
private class DiscoverFilterChipItems(
    private val items: List<String>,
    private val viewModel: FishTokViewModel,
    private val selectedFishFilter: State<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // A null selection never equals a filter string, so then every chip draws unselected.
        val selected = selectedFishFilter.value == filter
        Surface(
            modifier = Modifier.clickable(onClick = remember(viewModel, filter) { selectFilterAction(viewModel, filter) }),
            shape = RoundedCornerShape(20.dp),
            color = if (selected) fishTokPrimaryContainer else fishTokCardBg,
            border = BorderStroke(1.dp, if (selected) fishTokSecondary else fishTokBorder)
        ) {
            DiscoverFilterChipLabel(filter, selected)
        }
    }
}

/**
 * Returns a lambda instead of calling at once, so selectFishFilter runs only when the chip is
 * tapped.
 */
internal fun selectFilterAction(viewModel: FishTokViewModel, filter: String): () -> Unit = {
    viewModel.selectFishFilter(filter)
}

/**
 * "all" reads "All"; other filters show with their first letter uppercased.
 */
@Composable
internal fun DiscoverFilterChipLabel(filter: String, selected: Boolean) {
    Text(
        text = filter.replaceFirstChar { it.uppercase() },
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) fishTokSecondary else fishTokTextSecondary,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
    )
}
