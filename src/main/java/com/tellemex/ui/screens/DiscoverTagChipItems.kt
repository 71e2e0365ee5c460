/*
 * Draws one tag chip per lazy-list index in a half-transparent primary color. The label always
 * shows a leading "#", and a tap puts the tag into the view model's search query through a lambda
 * remembered per view model and tag.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellemex.ui.theme.fishTokPrimary
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokTextPrimary
import com.tellemex.ui.viewmodel.FishTokViewModel

/**
 * The index must lie within items, or items[index] throws. Every chip looks the same, since tags
 * have no selected state here.
 */
private class DiscoverTagChipItems(
    private val items: List<String>,
    private val viewModel: FishTokViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tag = items[index]
        Surface(
            modifier = Modifier.clickable(onClick = remember(viewModel, tag) { selectTagAction(viewModel, tag) }),
            shape = RoundedCornerShape(12.dp),
            color = fishTokPrimary.copy(alpha = 0.5f),
            border = BorderStroke(1.dp, fishTokPrimaryContainer)
        ) {
            DiscoverTagChipLabel(tag)
        }
    }
}

/**
 * Tapping a tag searches for it.
 */
internal fun selectTagAction(viewModel: FishTokViewModel, tag: String): () -> Unit = {
    viewModel.setSearchQuery(tag)
}

@Composable
internal fun DiscoverTagChipLabel(tag: String) {
    // Adds "#" only when it is missing: "bass" and "#bass" both show "#bass". The query set on tap
    // is still the raw tag, without the added sign.
    Text(
        text = if (tag.startsWith("#")) tag else "#$tag",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = fishTokTextPrimary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}
