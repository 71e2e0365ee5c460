/*
 * Holds ready-made composable slot lambdas for dialogs and buttons: icons, field labels, hint text
 * and icon-plus-text button bodies, each with fixed wording, size, weight and theme colour.
 * Callers pass these properties straight into Material3 slot parameters, such as a text field's
 * label or a button's content. Properties typed `@Composable () -> Unit` fit single-content slots
 * and wrap any several children in their own Row or Box, while the `RowScope` ones emit their
 * children directly into the Row the caller provides. No state is held; the lambdas only draw.
 */
package com.tellemex.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tellemex.ui.theme.FishTokAccentGold
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokLiveRed
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextMuted
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary

/**
 * Because this is an object, each property is initialised once, so every caller receives the same
 * lambda instance, which Compose sees as equal on each recomposition rather than as a new value.
 */
object FishTokDialogSlots {

    /**
     * Standalone icons keep a content description so a screen reader still announces them when no
     * text sits beside them.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = FishTokTextSecondary)
    }

    val anglerNoteHint: @Composable () -> Unit = {
        Text("Add an angler note...", color = FishTokTextSecondary, fontSize = 12.sp)
    }

    val sendIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Send, contentDescription = "Send", modifier = Modifier.size(18.dp), tint = FishTokPrimary)
    }

    /**
     * Owns its Row because the plain slot type gives no RowScope; the 8 dp Spacer separates icon
     * and title. The icon's null description leaves the title as the only spoken text.
     */
    val shareRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Share, contentDescription = null, tint = FishTokSecondary)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Share with Anglers", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * The `RowScope` receiver matches the content parameter of Material3 buttons, so this can be
     * passed as a button body without wrapping.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Close", color = FishTokSecondary)
    }

    val closeIconPrimary: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = FishTokTextPrimary)
    }

    /**
     * With no tint or colour given, the icon and text take the surrounding content colour, so
     * inside a button they follow that button's colours. The 15 dp icon is the smallest in this
     * object.
     */
    val messageButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Chat, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Message", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * No colour is set, so the caller's content colour applies.
     */
    val buyNowText: @Composable RowScope.() -> Unit = {
        Text("Buy Now", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Share", modifier = Modifier.size(17.dp), tint = FishTokSecondary)
    }

    val yourMessageLabel: @Composable () -> Unit = {
        Text("Your Message", color = FishTokTextSecondary)
    }

    val sendInquiryText: @Composable RowScope.() -> Unit = {
        Text("Send Inquiry", fontWeight = FontWeight.Bold)
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = FishTokTextSecondary)
    }

    /**
     * Uses the secondary theme colour, unlike the end-call icon below, which is fixed to white.
     */
    val flipCameraIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FlipCameraAndroid, contentDescription = "Flip Camera", tint = FishTokSecondary)
    }

    /**
     * At 30 dp this is the largest icon here, and its white tint ignores the theme, so it stays
     * white whatever surface it is drawn on.
     */
    val endCallIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CallEnd, contentDescription = "End Call", modifier = Modifier.size(30.dp), tint = Color.White)
    }

    val markReadText: @Composable RowScope.() -> Unit = {
        Text("Mark Read", color = FishTokSecondary, fontSize = 12.sp)
    }

    val clearText: @Composable RowScope.() -> Unit = {
        Text("Clear", color = FishTokTextSecondary, fontSize = 12.sp)
    }

    /**
     * Icon, 6 dp gap and label are three children of the caller's Row, laid out left to right in
     * that order.
     */
    val sendTestAlertContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.NotificationsActive, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Send Test Catch Alert", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the muted theme colour at 16 dp, a smaller and fainter close icon than the 24 dp
     * default used by the other close icons.
     */
    val deleteNotificationIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Delete notification", modifier = Modifier.size(16.dp), tint = FishTokTextMuted)
    }

    val itemTitleLabel: @Composable () -> Unit = {
        Text("Item Title", color = FishTokTextSecondary)
    }

    /**
     * The currency sign is part of the label only; nothing here formats or checks the price value.
     */
    val priceLabel: @Composable () -> Unit = {
        Text("Price (£)", color = FishTokTextSecondary)
    }

    val locationLabel: @Composable () -> Unit = {
        Text("Location", color = FishTokTextSecondary)
    }

    val conditionDetailsLabel: @Composable () -> Unit = {
        Text("Condition & Details", color = FishTokTextSecondary)
    }

    /**
     * Draws exactly what `cancelText` and `cancelTextThird` draw, but as separate properties:
     * changing one leaves the other two as they are.
     */
    val cancelTextAlt: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = FishTokTextSecondary)
    }

    val listTackleText: @Composable RowScope.() -> Unit = {
        Text("List Tackle", fontWeight = FontWeight.Bold)
    }

    val closeIconSecondaryAlt: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = FishTokTextSecondary)
    }

    /**
     * The 10 dp horizontal and 5 dp vertical padding is applied inside the Row, so any background
     * the caller adds around it extends beyond the icon and text.
     */
    val changeBannerRow: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(14.dp), tint = FishTokSecondary)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Change Banner", color = FishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Same layout as the banner row, with a 13 dp icon instead of 14 dp, so the two rows differ
     * slightly in height only if the icon is the tallest child.
     */
    val uploadPhotoRow: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.FileUpload, contentDescription = null, modifier = Modifier.size(13.dp), tint = FishTokSecondary)
            Spacer(modifier = Modifier.width(4.dp))
            Text("Upload Photo", color = FishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }

    /**
     * The Box has no size of its own, so it wraps the 18 dp icon, and centring only takes effect
     * when the caller's constraints make it larger, for example a fixed-size button.
     */
    val pickFromGalleryBox: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.AddPhotoAlternate, contentDescription = "Pick from gallery", modifier = Modifier.size(18.dp), tint = FishTokSecondary)
        }
    }

    /**
     * Mirrors the gallery box with a different icon and description.
     */
    val pickBannerBox: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Image, contentDescription = "Pick banner", modifier = Modifier.size(18.dp), tint = FishTokSecondary)
        }
    }

    /**
     * The 11 dp font is smaller than the other field labels, which use the default size.
     */
    val profilePhotoUrlLabel: @Composable () -> Unit = {
        Text("Profile Photo URL / URI", color = FishTokTextSecondary, fontSize = 11.sp)
    }

    val profileBannerUrlLabel: @Composable () -> Unit = {
        Text("Profile Banner URL / URI", color = FishTokTextSecondary, fontSize = 11.sp)
    }

    val displayNameLabel: @Composable () -> Unit = {
        Text("Display Name", color = FishTokTextSecondary)
    }

    val anglingBioLabel: @Composable () -> Unit = {
        Text("Angling Bio", color = FishTokTextSecondary)
    }

    val cancelTextThird: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = FishTokTextSecondary)
    }

    /**
     * No tint on the icon, so both icon and text follow the button's content colour.
     */
    val saveProfileContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Save Profile & Banner", fontWeight = FontWeight.Bold)
    }

    /**
     * Padding sits on the Text itself, giving 6 dp sides and 2 dp top and bottom inside any
     * background or border the caller draws around the badge.
     */
    val ukBadge: @Composable () -> Unit = {
        Text("UK", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = FishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    val usernameLabel: @Composable () -> Unit = {
        Text("Username (@handle)", color = FishTokTextSecondary)
    }

    /**
     * Null description treats the icon as decoration beside a field whose label already names it.
     */
    val personIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null, tint = FishTokSecondary)
    }

    val emailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null, tint = FishTokSecondary)
    }

    val passwordLabel: @Composable () -> Unit = {
        Text("Password", color = FishTokTextSecondary)
    }

    val lockIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, contentDescription = null, tint = FishTokSecondary)
    }

    /**
     * White tint regardless of theme, for use over dark or image backgrounds where the theme
     * colour may not show.
     */
    val closeIconWhite: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    /**
     * Unlike `messageButtonContent`, the icon here is tinted, so only the text follows the
     * button's content colour.
     */
    val sendMessageContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(16.dp), tint = FishTokSecondary)
        Spacer(modifier = Modifier.width(6.dp))
        Text("Message", fontWeight = FontWeight.Bold)
    }

    val viewProfileContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.OpenInBrowser, contentDescription = null, modifier = Modifier.size(16.dp), tint = FishTokSecondary)
        Spacer(modifier = Modifier.width(8.dp))
        Text("View Profile on angling-portal.example", color = FishTokSecondary, fontSize = 13.sp)
    }

    /**
     * The red theme colour marks this action apart from the neutral actions around it.
     */
    val blockUserText: @Composable RowScope.() -> Unit = {
        Text("Block user", color = FishTokLiveRed, fontSize = 12.sp)
    }

    val closeIconFooter: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = FishTokTextSecondary)
    }

    /**
     * The icon and the text are both given the secondary colour, so the whole chip keeps that
     * colour whatever button holds it.
     */
    val biteAlarmContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.GraphicEq, contentDescription = null, modifier = Modifier.size(16.dp), tint = FishTokSecondary)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Bite Alarm", color = FishTokSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Same shape as the bite alarm content, tinted with the gold accent instead.
     */
    val reelDragContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Waves, contentDescription = null, modifier = Modifier.size(16.dp), tint = FishTokAccentGold)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Reel Drag", color = FishTokAccentGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    val unmuteText: @Composable RowScope.() -> Unit = {
        Text("Unmute", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * These three settings entries share an 18 dp icon, 8 dp gap and SemiBold text with no colour
     * set, so they look alike and take the caller's content colour.
     */
    val childSafetyContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Flag, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Child Safety & Report", fontWeight = FontWeight.SemiBold)
    }

    val privacyPolicyContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PrivacyTip, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Privacy Policy", fontWeight = FontWeight.SemiBold)
    }

    val deleteAccountContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DeleteForever, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Delete Account", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Both parts are tinted with the like colour rather than the button's content colour, so the
     * caller's button colours do not change them.
     */
    val logOutContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Logout, contentDescription = null, modifier = Modifier.size(16.dp), tint = FishTokLike)
        Spacer(modifier = Modifier.width(6.dp))
        Text("Log Out", color = FishTokLike, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Sets a 14 sp font size, while most other button bodies here either use 11 to 13 sp or leave
     * the size to the theme default.
     */
    val saveContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Save", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
