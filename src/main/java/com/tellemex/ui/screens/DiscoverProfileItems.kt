/*
 * Draws one angler card per lazy-list index. The index picks a UserProfile, and AnglerDiscoverCard
 * lays out a circular avatar, name lines, an optional bio and a View button in a row. Both the
 * whole card and the View button run the same onViewProfile lambda, which passes the profile to
 * the view model's viewUserProfile. That lambda is remembered per view model and profile, so
 * recomposition keeps the same instance until either changes.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.tellemex.data.model.UserProfile
import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokCardBg
import com.tellemex.ui.theme.fishTokPrimary
import com.tellemex.ui.theme.fishTokPrimaryContainer
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.theme.fishTokTextPrimary
import com.tellemex.ui.theme.fishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel

/**
 * Called once per item with its index; the index must lie within items, or items[index] throws.
 */
private class DiscoverProfileItems(
    private val items: List<UserProfile>,
    private val viewModel: FishTokViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val angler = items[index]
        AnglerDiscoverCard(
            angler = angler,
            onViewProfile = remember(viewModel, angler) { viewProfileAction(viewModel, angler) }
        )
    }
}

/**
 * Builds the tap handler; viewUserProfile runs only when the lambda is invoked, not when it is
 * built.
 */
internal fun viewProfileAction(viewModel: FishTokViewModel, angler: UserProfile): () -> Unit = {
    viewModel.viewUserProfile(angler)
}

/**
 * One angler in the discover list: avatar (or initial), names, follower count and bio; a tap on the
 * card or on View opens the profile.
 */
@Composable
internal fun AnglerDiscoverCard(angler: UserProfile, onViewProfile: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onViewProfile),
        shape = RoundedCornerShape(14.dp),
        color = fishTokCardBg,
        border = BorderStroke(1.dp, fishTokBorder)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background, so the container color fills only the 48dp circle and
            // not its square bounds.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(fishTokPrimaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // A blank avatar string, whether empty or only spaces, skips the image load and
                // shows the initial instead.
                if (angler.avatar.isNotBlank()) {
                    AsyncImage(
                        model = angler.avatar,
                        contentDescription = angler.username,
                        modifier = Modifier.size(48.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Initial of the username: "bob" gives "B". An empty username gives an empty
                    // string rather than an error, which leaves the circle plain.
                    Text(
                        text = angler.username.take(1).uppercase(),
                        color = fishTokSecondary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // weight(1f) gives this column the width left over after the avatar and the View
            // button, so long names ellipsize instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the username when displayName is blank, so this line is empty only
                // if both are.
                Text(
                    text = angler.displayName.ifBlank { angler.username },
                    color = fishTokTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // For username "bob" with 1200 followers this reads "@bob • 1200 followers"; the
                // count is printed as is, with no grouping and no singular form.
                Text(
                    text = "@${angler.username} \u2022 ${angler.followers} followers",
                    color = fishTokTextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The bio line is left out entirely when blank, so the card is shorter for anglers
                // without one.
                if (angler.bio.isNotBlank()) {
                    Text(
                        text = angler.bio,
                        color = fishTokTextSecondary,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Uses the same handler as the card, so View does the same thing as a tap elsewhere on
            // the card.
            Surface(
                modifier = Modifier.clickable(onClick = onViewProfile),
                shape = RoundedCornerShape(12.dp),
                color = fishTokSecondary
            ) {
                Text(
                    text = "View",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                    color = fishTokPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
