/*
 * Holds prebuilt composable lambdas for icons, a search hint and an empty-conversation panel. They
 * are stored as vals on a singleton object, so each lambda is created once and can be passed
 * straight into a slot parameter. Each one draws with fixed sizes and theme colours and takes no
 * state or callbacks, so click handling, placement and behaviour stay with the caller. Only
 * callBackContent has a RowScope receiver, so it can only be invoked from inside a Row-scoped
 * content block.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary

// Shared composable lambdas used by the messages screen.
object MessagesScreenSlots {
    /**
     * Draws the Refresh glyph at 18dp with a spoken description, so accessibility services
     * announce it as a sync action.
     */
    internal val syncIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Sync Messages",
                modifier = Modifier.size(18.dp),
                tint = FishTokSecondary,
            )
        }

    internal val searchHint: @Composable (() -> Unit) =
        @Composable {
            Text(
                text = "Search angler chats...",
                color = FishTokTextSecondary,
                fontSize = 12.sp,
            )
        }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = FishTokSecondary,
            )
        }

    /**
     * The panel stacks, from the top of a 24dp-padded column, an icon, an 8dp gap, a bold title, a
     * 4dp gap and a body paragraph, all centred horizontally.
     */
    internal val noConversations: @Composable (() -> Unit) =
        @Composable {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Outlined.ChatBubbleOutline,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = FishTokSecondary,
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = "No Conversations Yet",
                    color = FishTokTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )

                Spacer(modifier = Modifier.height(4.dp))

                // TextAlign.Center is needed because the column's horizontal alignment only
                // centres the text block; without it, the wrapped lines of this long sentence
                // would stay left-aligned.
                Text(
                    text = "Connect with anglers in the community, view creator profiles, or message anglers directly.",
                    color = FishTokTextSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

    /**
     * No size modifier is given, so the Material3 Icon default size applies, unlike the explicitly
     * sized icons elsewhere in this object.
     */
    internal val backIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = FishTokTextPrimary)
        }

    /**
     * Draws the Sync glyph, not Refresh, at 20dp. It carries its own description, so it can be
     * told apart from syncIcon.
     */
    internal val refreshIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Filled.Sync,
                contentDescription = "Refresh Messages",
                modifier = Modifier.size(20.dp),
                tint = FishTokSecondary,
            )
        }

    internal val voiceCallIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                Icons.Filled.Call,
                contentDescription = "Start Voice Call",
                modifier = Modifier.size(20.dp),
                tint = FishTokSecondary,
            )
        }

    /**
     * At 22dp, this icon is drawn 2dp larger than voiceCallIcon.
     */
    internal val videoCallIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Filled.Videocam,
                contentDescription = "Start Video Call",
                modifier = Modifier.size(22.dp),
                tint = FishTokSecondary,
            )
        }

    /**
     * Neither the icon nor the text sets a fixed colour. The Icon has no tint and the Text uses
     * Color.Unspecified, so both fall back to the local content colour of the enclosing container
     * and follow its enabled or pressed styling.
     */
    internal val callBackContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )

            // A width spacer is used because the RowScope receiver lays these children out
            // horizontally.
            Spacer(modifier = Modifier.width(4.dp))

            Text(
                text = "Call back",
                color = Color.Unspecified,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * This is the only lambda here tinted with FishTokPrimary; the other icons use
     * FishTokSecondary or the primary text colour.
     */
    internal val sendIcon: @Composable (() -> Unit) =
        @Composable {
            Icon(
                imageVector = Icons.Filled.Send,
                contentDescription = "Send",
                modifier = Modifier.size(18.dp),
                tint = FishTokPrimary,
            )
        }
}
