/*
 * Shows a horizontally scrolling row of tappable Amazon UK fishing category cards, by default the
 * fixed list below. One remembered list state is shared by the row and a coroutine that advances
 * it by one card every three seconds. A tapped card sends its affiliate URL to the caller's
 * callback if one is given. Otherwise a private helper opens the URL in an outside app and reports
 * the outcome with a toast.
 */
package com.tellemex.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Launch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokSuccess
import com.tellemex.ui.theme.FishTokTextMuted
import com.tellemex.ui.theme.FishTokTextPrimary
import kotlinx.coroutines.delay

/**
 * Default data for the ticker, holding ten entries. Each id must be unique, because the LazyRow
 * uses it as the item key and Compose throws when two items share a key.
 */
val UK_AMAZON_FISHING_CATEGORIES: List<AmazonFishingCategory> = listOf(
    AmazonFishingCategory("cat_1", "Carp Tackle", "\uD83C\uDFA3", "Carp fishing tackle", "from £8.99"),
    AmazonFishingCategory("cat_2", "Sea Fishing Lures", "\uD83D\uDC1F", "Sea fishing lures and rigs", "from £6.50"),
    AmazonFishingCategory("cat_3", "Pike & Predator", "\uD83E\uDD88", "Pike and predator fishing gear", "from £14.99"),
    AmazonFishingCategory("cat_4", "Fresh Baits & Boilies", "\uD83E\uDEB1", "Fishing bait boilies pellets", "from £4.99"),
    AmazonFishingCategory("cat_5", "Bivvies & Shelters", "\uD83C\uDFD5\uFE0F", "Carp fishing bivvy shelter", "from £49.99"),
    AmazonFishingCategory("cat_6", "Rods & Reels", "\u26A1", "Fishing rods and reels UK", "from £29.99"),
    AmazonFishingCategory("cat_7", "Bite Alarms", "\uD83C\uDFAF", "Bite alarms 3+1 set", "from £19.99"),
    AmazonFishingCategory("cat_8", "Fly Fishing", "\uD83C\uDF0A", "Fly fishing flies and rod", "from £12.00"),
    AmazonFishingCategory("cat_9", "Match & Feeder", "\uD83D\uDEA3", "Match feeder fishing tackle", "from £9.50"),
    AmazonFishingCategory("cat_10", "Tackle Boxes & Bags", "\uD83D\uDCE6", "Fishing tackle box bag", "from £15.00")
)

/**
 * Horizontally auto-scrolling ticker of Amazon UK fishing categories.
 * Tapping a category hands its affiliate URL to [onOpenUrl], or opens it in the browser when no handler is given.
 */
@Composable
fun AmazonFishingAdsTicker(
    modifier: Modifier = Modifier,
    categories: List<AmazonFishingCategory> = UK_AMAZON_FISHING_CATEGORIES,
    onOpenUrl: ((String, String) -> Unit)? = null
) {
    // Read during composition so the click fallback can start activities and show toasts without
    // taking a Context parameter.
    val context = LocalContext.current
    // Remembered across recompositions and passed both to the LazyRow and to the scrolling
    // coroutine, so the coroutine reads and moves the same scroll position the user sees.
    val listState = rememberLazyListState()

    // Scroll to the next category every 3 seconds, wrapping around at the end
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the ticker enters composition and is
        // cancelled when it leaves. Argument changes do not restart it. This first wait lets the
        // row show its starting position before any movement.
        delay(3000)
        // The loop never breaks on its own. It ends only through coroutine cancellation, which the
        // delay and animateScrollToItem suspension points observe.
        while (true) {
            if (categories.isNotEmpty()) {
                // Checked on each pass rather than stored, so a manual swipe by the user becomes
                // the base for the next automatic step.
                val currentIndex = listState.firstVisibleItemIndex
                // Modulo wraps the last item back to index 0; with 10 categories, index 9 gives 0.
                // The isNotEmpty check above keeps size from being zero here. Once the row can
                // scroll no further, the last items are all in view and it wraps to 0 as well.
                val nextIndex = if (listState.canScrollForward) (currentIndex + 1) % categories.size else 0
                // Suspends until the animation finishes, so the following three-second pause
                // begins after the slide ends.
                listState.animateScrollToItem(nextIndex)
            }
            delay(3000)
        }
    }

    // The badge takes only its own width, and weight(1f) on the LazyRow gives the scrolling list
    // all of the remaining width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Amazon badge
        Surface(
            shape = RoundedCornerShape(4.dp),
            color = Color(0xFFFF9900),
            modifier = Modifier.padding(end = 6.dp)
        ) {
        }

        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier.weight(1f)
        ) {
            // Items are keyed by id, so Compose keeps each card's state tied to its category even
            // if the list order changes.
            items(categories, key = { it.id }) { cat ->
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = FishTokCardBg,
                    modifier = Modifier
                        .padding(end = 2.dp)
                        .clickable {
                            // The callback gets the URL and a display title such as "Amazon UK:
                            // Carp Tackle". The fallback gets only the bare name and adds its own
                            // prefix in the toast.
                            if (onOpenUrl != null) {
                                onOpenUrl(cat.affiliateUrl, "Amazon UK: ${cat.name}")
                            } else {
                                openAmazonLink(context, cat.affiliateUrl, cat.name)
                            }
                        }
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        // Printed as plain text at a fixed 13 sp, so the symbol scales with the
                        // font like the labels do.
                        Text(
                            text = cat.emoji,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(end = 4.dp)
                        )
                        // Stacks the name above the price. When highlightPrice is null, orEmpty
                        // makes the second line an empty Text, so the card keeps its two-line
                        // layout.
                        Column {
                            // Category title
                            Text(
                                text = cat.name,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = 9.sp,
                                    color = FishTokTextPrimary,
                                    lineHeight = 10.sp
                                )
                            )
                            
                            // Starting price
                            Text(
                                text = cat.highlightPrice.orEmpty(),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = 8.sp,
                                    color = FishTokTextMuted,
                                    lineHeight = 9.sp
                                )
                            )
                        }
                        // Keeps a small fixed gap between the text column and the launch icon.
                        Spacer(Modifier.width(3.dp))
                        // Marks the item as an external link
                        Icon(
                            imageVector = Icons.Filled.Launch,
                            contentDescription = "Open Affiliate Funnel Gate",
                            modifier = Modifier.size(8.dp),
                            tint = FishTokSuccess
                        )
                    }
                }
            }
        }
    }
}

/**
 * Opens the link in an external browser and shows a toast with the result.
 */
private fun openAmazonLink(context: Context, url: String, title: String) {
    // Any exception is caught, such as when no installed app handles the URI. The user then sees a
    // toast instead of the app crashing.
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // A new task flag is needed when the Context is not an Activity, because Android
            // refuses to start an activity from such a Context without it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
        // Runs only if startActivity returned without throwing. It confirms which category is
        // being opened, for example "Opening Amazon UK: Bite Alarms".
        Toast.makeText(context, "Opening Amazon UK: $title", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        // The failure toast gives the same text for every exception and does not include the
        // category name.
        Toast.makeText(context, "Could not open browser for Amazon link", Toast.LENGTH_SHORT).show()
    }
}
