/*
 * Draws one row of a notification list from a position index. The class holds the list and two
 * callbacks; invoke reads the item at that index and draws a rounded, full-width card. The card's
 * fill and border colors depend on whether the notification is read. Tapping the card sends that
 * notification to onSelectNotification, and the close button sends the same object to
 * onDeleteNotification. NotificationIcon turns the type string into an icon and tint, then draws
 * them in a small faintly tinted circle.
 */
package com.tellemex.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tellemex.data.model.FishTokNotification
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokLiveRed
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokSuccess
import com.tellemex.ui.theme.FishTokTextMuted
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.theme.fishTokBorder
import com.tellemex.ui.theme.fishTokBorderActive
import com.tellemex.ui.theme.fishTokDarkBg
import com.tellemex.ui.theme.fishTokPrimaryContainer

/**
 * Both callbacks receive the notification object itself, not its index, so the caller can act on
 * it without looking it up again.
 */
class NotificationItemContent(
    private val items: List<FishTokNotification>,
    private val onSelectNotification: (FishTokNotification) -> Unit,
    private val onDeleteNotification: (FishTokNotification) -> Unit,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException
        // before anything is drawn.
        val notification = items[index]
        // Read and unread rows differ only in color: read rows use the dark background and plain
        // border, and unread rows use the primary container and the active border.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (notification.isRead) fishTokDarkBg else fishTokPrimaryContainer,
            border = BorderStroke(
                width = 1.dp,
                color = if (notification.isRead) fishTokBorder else fishTokBorderActive,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectNotification(notification) },
        ) {
            // Left to right the row holds the badge, the text column and the close button, with
            // 12dp between each.
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                NotificationIcon(kind = notification.type)
                // weight(1f) gives the text column all the width the fixed-size badge and button
                // leave, so the button stays at the end and long titles wrap inside the column.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = notification.title,
                        color = FishTokTextPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // An empty message omits the second line entirely rather than showing an
                    // empty Text, so title-only rows are shorter.
                    notification.message.ifEmpty { null }?.let {
                        Text(
                            text = it,
                            color = FishTokTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Removal goes through the callback only; this row does not change items, so the
                // caller must update the list for the row to disappear.
                IconButton(onClick = { onDeleteNotification(notification) }) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "Remove notification",
                        tint = FishTokTextMuted,
                    )
                }
            }
        }
    }
}

/**
 * Round badge in front of a notification row, picked by the notification's type ("MESSAGE",
 * "CALL", "LIKE", "COMMENT", "NEW_POST", "LIVE"); any other type gets the plain bell.
 */
@Composable
fun NotificationIcon(kind: String) {
    // Matching is exact and case-sensitive: "LIKE" gives the Favorite icon in FishTokLike, but
    // "like" or an empty string falls to the else branch and gets the bell in FishTokSecondary.
    val (icon, tint) = when (kind) {
        "MESSAGE" -> Icons.Filled.Chat to FishTokSecondary
        "CALL" -> Icons.Filled.Call to FishTokSuccess
        "LIKE" -> Icons.Filled.Favorite to FishTokLike
        "COMMENT" -> Icons.Filled.Comment to FishTokSecondary
        "NEW_POST" -> Icons.Filled.VideoLibrary to FishTokSecondary
        "LIVE" -> Icons.Filled.LiveTv to FishTokLiveRed
        else -> Icons.Filled.Notifications to FishTokSecondary
    }
    // The disc is the tint at 15% alpha behind the icon in full tint, so the colors match. A 36dp
    // circle around a 20dp icon leaves 8dp on each side.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The raw type string, such as "LIVE", is the content description that accessibility
        // services read.
        Icon(imageVector = icon, contentDescription = kind, tint = tint, modifier = Modifier.size(20.dp))
    }
}
