/*
 * Draws the app's top and bottom navigation bars as Compose composables. FishTokTopBar lays out a
 * header below the status bar with a logotype, message and notification buttons, and an optional
 * profile avatar that carries an OnlineStatusDot. FishTokBottomBar lays out a row of tab items
 * built by the private BottomNavItem, with a gradient create button in the middle. Both bars hold
 * no state of their own: the current AppTab, unread count and profile come in as parameters, and
 * taps are passed out through callbacks. The caller therefore owns tab selection and must
 * recompose with new values before any highlighting changes. Each tab icon shows its filled
 * variant when its tab is current and its outlined variant otherwise.
 */
package com.tellemex.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.tellemex.data.model.UserProfile
import com.tellemex.ui.theme.*
import com.tellemex.ui.viewmodel.AppTab

/** Online presence dot placed on an avatar; its colour differs for online and offline. */
@Composable
fun OnlineStatusDot(
    isOnline: Boolean,
    visible: Boolean = true,
    modifier: Modifier = Modifier,
    size: Dp = 11.dp,
    borderColor: Color = FishTokDarkBg
) {
    // Returning early emits no node at all, so a hidden dot takes up no space and draws nothing in
    // its parent.
    if (!visible) return
    // Online uses FishTokSuccess; offline uses FishTokLike, the same colour as the unread badge in
    // the top bar.
    val color = if (isOnline) FishTokSuccess else FishTokLike
    // The caller's modifier comes first so alignment from the parent still applies. Clipping
    // before background keeps the fill circular, and the border is drawn on top in borderColor so
    // the dot looks cut out of whatever it overlaps.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color)
            .border(1.5.dp, borderColor, CircleShape)
    )
}

/**
 * Builds the top header; it changes nothing itself and only reports presses through
 * onMessagesClick, onNotificationClick and onProfileClick.
 */
@Composable
fun FishTokTopBar(
    selectedTab: AppTab,
    unreadCount: Int,
    onNotificationClick: () -> Unit,
    onTriggerFeedAlert: () -> Unit,
    onMessagesClick: () -> Unit = {},
    profile: UserProfile? = null,
    isOnline: Boolean = true,
    showDot: Boolean = true,
    onProfileClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Inset padding on the Surface keeps the header's content below the system status bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars),
        color = FishTokDarkBg
    ) {
        // SpaceBetween pushes the logotype group to the start and the action group to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: App Logotype
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The negative letter spacing draws the heavy wordmark tighter.
                Text(
                    text = "FishTok",
                    color = FishTokTextPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-0.5).sp
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The LIVE tag is fixed decoration and depends on no parameter.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = FishTokPrimaryContainer,
                    border = BorderStroke(1.dp, FishTokBorderActive)
                ) {
                    Text(
                        text = "LIVE",
                        color = FishTokSecondary,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                    )
                }
            }

            // Right: Messages, alerts, and profile avatar
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Direct Messages (chat-style) icon
                IconButton(
                    onClick = onMessagesClick,
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(FishTokCardBg)
                        .border(1.dp, FishTokBorder, CircleShape)
                ) {
                    // Only selectedTab == MESSAGES gives the filled icon and FishTokSecondary
                    // tint; pressing the button does not select that tab unless the caller's
                    // onMessagesClick does.
                    Icon(
                        if (selectedTab == AppTab.MESSAGES) Icons.Filled.Chat else Icons.Outlined.Chat,
                        contentDescription = "Direct Messages",
                        modifier = Modifier.size(19.dp),
                        tint = if (selectedTab == AppTab.MESSAGES) FishTokSecondary else FishTokTextPrimary
                    )
                }

                // Bell / Alert button
                IconButton(
                    onClick = onNotificationClick,
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(FishTokCardBg)
                        .border(1.dp, FishTokBorder, CircleShape)
                ) {
                    // The badge lambda emits nothing when unreadCount is zero or negative. Any
                    // positive count, 1 or 300, shows the same 10dp dot, because the number itself
                    // is never rendered.
                    BadgedBox(
                        badge = {
                            if (unreadCount > 0) {
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(FishTokLike)
                                        .border(2.dp, FishTokDarkBg, CircleShape)
                                )
                            }
                        }
                    ) {
                        // The same unreadCount > 0 test switches both the icon variant and the
                        // tint, so they always agree with the badge.
                        Icon(
                            if (unreadCount > 0) Icons.Filled.Notifications else Icons.Outlined.Notifications,
                            contentDescription = "Notifications",
                            modifier = Modifier.size(19.dp),
                            tint = if (unreadCount > 0) FishTokSecondary else FishTokTextPrimary
                        )
                    }
                }
                // Profile avatar with online/offline dot (hidden when showDot is false)
                profile?.let { p ->
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clickable(onClick = onProfileClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // When profile is null the whole avatar block is left out, including its
                        // click target. The outer 38dp box matches the icon buttons, and the 34dp
                        // circle inside leaves a 2dp margin on each side, so the TopEnd dot
                        // overlaps the circle's edge. The ring turns FishTokSecondary only while
                        // the PROFILE tab is selected.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(FishTokAccent)
                                .border(1.5.dp, if (selectedTab == AppTab.PROFILE) FishTokSecondary else FishTokBorder, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // A non-empty avatar string is loaded by Coil's AsyncImage; an empty
                            // string falls back to an initial. Crop scaling fills the clipped
                            // circle without letterboxing.
                            if (p.avatar.isNotEmpty()) {
                                AsyncImage(
                                    model = p.avatar,
                                    contentDescription = "Profile",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                // take(1) gives the first character, for example "river" becomes
                                // "R". An empty displayName gives an empty string, leaving just
                                // the accent background.
                                Text(
                                    text = p.displayName.take(1).uppercase(),
                                    color = Color(0xFF492532),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // showDot set to false makes OnlineStatusDot return before drawing;
                        // isOnline only picks the colour.
                        OnlineStatusDot(
                            isOnline = isOnline,
                            visible = showDot,
                            modifier = Modifier.align(Alignment.TopEnd),
                            size = 10.dp,
                            borderColor = FishTokDarkBg
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the bottom tab row. Each item calls onTabSelected with its own AppTab, and the highlight
 * follows currentTab only after the caller passes the new value back.
 */
@Composable
fun FishTokBottomBar(
    currentTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the top corners are rounded, and the 1dp border follows that shape. Inset padding lifts
    // the bar above the system navigation bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        color = FishTokCardBg,
        tonalElevation = 6.dp,
        border = BorderStroke(1.dp, FishTokBorder)
    ) {
        // The fixed 68dp height minus 8dp of vertical padding leaves 60dp for content. SpaceAround
        // gives equal space around the six children: five tab items and the create button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each item derives its icon variant and its selected flag from the same currentTab
            // comparison, so the two cannot disagree.
            BottomNavItem(
                icon = if (currentTab == AppTab.HOME) Icons.Filled.Home else Icons.Outlined.Home,
                label = "Home",
                selected = currentTab == AppTab.HOME,
                onClick = { onTabSelected(AppTab.HOME) }
            )
            BottomNavItem(
                icon = if (currentTab == AppTab.DISCOVER) Icons.Filled.Explore else Icons.Outlined.Explore,
                label = "Discover",
                selected = currentTab == AppTab.DISCOVER,
                onClick = { onTabSelected(AppTab.DISCOVER) }
            )

            // Central Create (+) action button inside wide cell
            Box(
                modifier = Modifier
                    .size(48.dp, 36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(FishTokPrimary, FishTokSecondary)
                        )
                    )
                    .clickable { onTabSelected(AppTab.CREATE) },
                contentAlignment = Alignment.Center
            ) {
                // The create button has no selected styling: it looks the same even when
                // currentTab is CREATE and only reports AppTab.CREATE. The icon is always white
                // because it sits on the FishTokPrimary to FishTokSecondary gradient. Clipping
                // before clickable bounds the press ripple to the 12dp rounded shape.
                Icon(
                    Icons.Default.Add,
                    contentDescription = "Create / Go Live",
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }

            // The "Licence" label maps to AppTab.ROD_LICENCE.
            BottomNavItem(
                icon = if (currentTab == AppTab.ROD_LICENCE) Icons.Filled.Description else Icons.Outlined.Description,
                label = "Licence",
                selected = currentTab == AppTab.ROD_LICENCE,
                onClick = { onTabSelected(AppTab.ROD_LICENCE) }
            )
            BottomNavItem(
                icon = if (currentTab == AppTab.SHOP) Icons.Filled.Storefront else Icons.Outlined.Storefront,
                label = "Shop",
                selected = currentTab == AppTab.SHOP,
                onClick = { onTabSelected(AppTab.SHOP) }
            )
            BottomNavItem(
                icon = if (currentTab == AppTab.PROFILE) Icons.Filled.Person else Icons.Outlined.Person,
                label = "Profile",
                selected = currentTab == AppTab.PROFILE,
                onClick = { onTabSelected(AppTab.PROFILE) }
            )
        }
    }
}

/**
 * Draws one tab as an icon above a label. The selected look and the unselected look differ in
 * size, colour and weight.
 */
@Composable
private fun BottomNavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the padded area also responds to taps.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A selected item wraps a 20dp icon in a pill with 4dp vertical padding, giving 28dp in
        // height. An unselected 22dp icon has no pill. Selection therefore makes the column 6dp
        // taller, and because it is centred in the row, its label shifts down by 3dp.
        if (selected) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(FishTokPrimaryContainer)
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(20.dp),
                    tint = FishTokSecondary
                )
            }
        } else {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = FishTokTextMuted
            )
        }
        // The 2dp spacer keeps the label a little apart from the icon or pill.
        Spacer(modifier = Modifier.height(2.dp))
        // The label's colour and weight follow selected, matching the icon's tint choice above.
        Text(
            text = label,
            color = if (selected) FishTokSecondary else FishTokTextMuted,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
