/*
 * Compose dialogs and bottom sheets for comments, sharing, marketplace listings, notifications,
 * profile editing, sign-in, settings, angler profiles and an in-app web browser. Most of them hold
 * only draft input in remembered state and pass results to caller lambdas. The comment, contact,
 * listing, profile and sign-in submit buttons only invoke their callback and leave closing to the
 * caller. The share button and the background-alert switch act directly on the system.
 * FishTokBottomSheet, DialogHeader and formatPrice give the sheets, the title rows and the prices
 * a common shape. The browser dialog keeps all page state in holders keyed on its request and
 * shared with its WebView clients.
 */
package com.tellemex.ui.components

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import com.tellemex.data.api.FishTokUrlHelper
import com.tellemex.data.model.FishTokNotification
import com.tellemex.data.model.MarketplaceListing
import com.tellemex.data.model.UserAppSettings
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoComment
import com.tellemex.data.model.VideoPost
import com.tellemex.notification.MessengerAlertService
import com.tellemex.ui.components.FishTokDialogSlots as Slots
import com.tellemex.ui.theme.FishTokAccent
import com.tellemex.ui.theme.FishTokAccentGold
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokCardLightBg
import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokSuccess
import com.tellemex.ui.theme.FishTokTextMuted
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary

/** A dialog that sits at the bottom of the screen; a tap above it closes it. */
@Composable
private fun FishTokBottomSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform default width lets the dialog window span the whole screen, so the
    // Box below can fill it and pin the sheet to the bottom edge.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().clickable(onClick = onClose),
            contentAlignment = Alignment.BottomCenter
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = FishTokCardBg
            ) {
                // safeDrawingPadding is applied inside the 16dp padding, so the content also stays
                // clear of the navigation bar and the display cutouts along the bottom of the
                // screen.
                Column(modifier = Modifier.padding(16.dp).safeDrawingPadding(), content = content)
            }
        }
    }
}

/**
 * The title takes all remaining width through weight, so the close button stays at the end even
 * when the title is long.
 */
@Composable
private fun DialogHeader(title: String, closeIcon: @Composable () -> Unit, onClose: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = FishTokTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = onClose, content = closeIcon)
    }
}

/**
 * Locale.UK fixes "." as the decimal separator whatever the device locale. %.2f rounds to two
 * places, so 12.5 gives "£12.50" and 3.456 gives "£3.46".
 */
private fun formatPrice(price: Double): String = "£" + String.format(java.util.Locale.UK, "%.2f", price)

@Composable
fun VideoCommentsSheet(
    video: VideoPost,
    comments: List<VideoComment>,
    onClose: () -> Unit,
    onAddComment: (String) -> Unit
) {
    // The draft is keyed on video.id. It is cleared when the sheet switches to another video but
    // kept when only the comments list updates.
    var text by remember(video.id) { mutableStateOf("") }
    FishTokBottomSheet(onClose) {
        DialogHeader("Comments (${comments.size})", Slots.closeIcon, onClose)
        Text(video.title, color = FishTokTextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(modifier = Modifier.height(8.dp))
        // The empty-state text sits above the LazyColumn, which still composes with no items.
        if (comments.isEmpty()) {
            Text("No comments yet. Be the first angler to comment.", color = FishTokTextMuted, fontSize = 13.sp)
        }
        // Capping the list at 360dp keeps the input row on screen, and longer comment lists scroll
        // inside that height.
        LazyColumn(
            modifier = Modifier.heightIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(comments) { comment ->
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("@${comment.username}", color = FishTokSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(comment.createdAt, color = FishTokTextMuted, fontSize = 11.sp)
                    }
                    Text(comment.text, color = FishTokTextPrimary, fontSize = 14.sp)
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = Slots.anglerNoteHint,
                singleLine = true
            )
            // The button is disabled while the draft is blank, so whitespace alone is never sent,
            // and sent text is trimmed ("  nice  " becomes "nice"). The field is cleared at once,
            // whatever the caller does with the comment.
            IconButton(
                onClick = {
                    onAddComment(text.trim())
                    text = ""
                },
                enabled = text.isNotBlank(),
                content = Slots.sendIcon
            )
        }
    }
}

@Composable
fun ShareDialog(
    videoTitle: String,
    videoLink: String,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed on the link, so "Link Copied" goes back to "Copy Link" when the dialog is shown for
    // another video.
    var copied by remember(videoLink) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = FishTokCardBg,
        title = Slots.shareRow,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(videoTitle, color = FishTokTextPrimary, fontWeight = FontWeight.SemiBold)
                Text(videoLink, color = FishTokTextSecondary, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the link goes to the clipboard, not the title.
                    OutlinedButton(onClick = {
                        clipboard.setText(AnnotatedString(videoLink))
                        copied = true
                    }) {
                        Text(if (copied) "Link Copied" else "Copy Link")
                    }
                    // The shared text is the title, a space and the link, and the title is also
                    // the subject. The chooser makes the system show its app picker each time
                    // instead of using a default app.
                    Button(onClick = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, videoTitle)
                            .putExtra(Intent.EXTRA_TEXT, "$videoTitle $videoLink")
                        context.startActivity(Intent.createChooser(send, "Share with Anglers"))
                    }) {
                        Text("Share via...")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose, content = Slots.closeButtonText)
        }
    )
}

@Composable
fun ProductDetailDialog(
    listing: MarketplaceListing,
    onClose: () -> Unit,
    onContact: () -> Unit,
    onTranslate: () -> Unit,
    onShare: () -> Unit,
    onOpenUrl: (String, String) -> Unit
) {
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = FishTokCardBg) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The image area is a fixed 220dp with Crop scaling, so any picture fills it and
                // is cut instead of letterboxed. The close button is drawn over its top end
                // corner.
                Box(modifier = Modifier.fillMaxWidth().height(220.dp).background(FishTokCardLightBg)) {
                    AsyncImage(
                        model = listing.image,
                        contentDescription = listing.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.align(Alignment.TopEnd),
                        content = Slots.closeIconPrimary
                    )
                }
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(listing.title, modifier = Modifier.weight(1f), color = FishTokTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        IconButton(onClick = onShare, content = Slots.shareIcon)
                    }
                    Text(formatPrice(listing.price), color = FishTokAccentGold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("@${listing.seller} · ${listing.location}", color = FishTokTextSecondary, fontSize = 13.sp)
                    // Category, rating and date are shown exactly as the listing holds them, with
                    // no formatting.
                    Text("${listing.category} · ★ ${listing.rating} · ${listing.date}", color = FishTokTextMuted, fontSize = 12.sp)
                    // A blank description is left out instead of showing an empty line.
                    if (listing.description.isNotBlank()) {
                        Text(listing.description, color = FishTokTextPrimary, fontSize = 14.sp)
                    }
                    TextButton(onClick = onTranslate) {
                        Text("Translate", color = FishTokSecondary, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = onContact, modifier = Modifier.weight(1f), content = Slots.messageButtonContent)
                        // Buy Now is disabled for a blank URL. It passes the URL and the listing
                        // title, the same (url, title) order the settings links use with
                        // onOpenUrl.
                        Button(
                            onClick = { onOpenUrl(listing.buyNowUrl, listing.title) },
                            modifier = Modifier.weight(1f),
                            enabled = listing.buyNowUrl.isNotBlank(),
                            content = Slots.buyNowText
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ContactSellerDialog(
    listing: MarketplaceListing,
    onClose: () -> Unit,
    onSendMessage: (String) -> Unit
) {
    // The message draft is keyed on listing.id, so opening the dialog for another listing starts
    // empty.
    var text by remember(listing.id) { mutableStateOf("") }
    // Send passes the trimmed text and is disabled while the draft is blank. It neither clears the
    // draft nor closes the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = FishTokCardBg,
        title = { Text("Contact @${listing.seller}", color = FishTokTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${listing.title} · ${formatPrice(listing.price)}", color = FishTokTextSecondary, fontSize = 13.sp)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = Slots.yourMessageLabel,
                    minLines = 3
                )
            }
        },
        confirmButton = {
            Button(onClick = { onSendMessage(text.trim()) }, enabled = text.isNotBlank(), content = Slots.sendInquiryText)
        },
        dismissButton = {
            TextButton(onClick = onClose, content = Slots.cancelText)
        }
    )
}

@Composable
fun NotificationCenterSheet(
    notifications: List<FishTokNotification>,
    onClose: () -> Unit,
    onMarkRead: () -> Unit,
    onClearAll: () -> Unit,
    onClickNotification: (FishTokNotification) -> Unit,
    onDeleteNotification: (Int) -> Unit
) {
    // NotificationItemContent is called once, outside the LazyColumn. The result is then invoked
    // with each item scope and index, and the delete callback reduces a notification to its id.
    val rows = NotificationItemContent(notifications, onClickNotification) { onDeleteNotification(it.id) }
    FishTokBottomSheet(onClose) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notifications", modifier = Modifier.weight(1f), color = FishTokTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Mark read and clear both act on the whole list through one callback each, with no
            // per-item arguments.
            TextButton(onClick = onMarkRead, content = Slots.markReadText)
            TextButton(onClick = onClearAll, content = Slots.clearText)
            IconButton(onClick = onClose, content = Slots.closeIcon)
        }
        if (notifications.isEmpty()) {
            Text("No notifications yet.", modifier = Modifier.padding(vertical = 16.dp), color = FishTokTextMuted)
        }
        LazyColumn(
            modifier = Modifier.heightIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are addressed by position, so the rows builder and the list passed here must
            // describe the same notifications in the same order.
            items(notifications.size) { index -> rows.invoke(this, index) }
        }
    }
}

@Composable
fun AddListingDialog(
    onClose: () -> Unit,
    onAdd: (String, Double, String, String, String, String, String) -> Unit
) {
    // None of these are keyed, so the fields keep their values only while the dialog stays
    // composed. Category starts as "rods".
    var title by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("rods") }
    var location by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var imageUrl by remember { mutableStateOf("") }
    var buyNowUrl by remember { mutableStateOf("") }
    // The price is parsed again on every recomposition. "12.5" gives 12.5, while "£12" or "12,50"
    // give null, which disables the List button.
    val priceValue = price.trim().toDoubleOrNull()
    // Confirm is enabled only for a non-blank title and a parsed price, so the 0.0 fallback in its
    // call is not reached from an enabled click. The values go trimmed in the order title, price,
    // category, location, details, image URL, Buy Now URL.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = FishTokCardBg,
        title = { Text("List Tackle for Sale", color = FishTokTextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = Slots.itemTitleLabel, singleLine = true)
                // The decimal keyboard only suggests input; pasted text still arrives, and
                // priceValue is the only check on it.
                OutlinedTextField(
                    value = price,
                    onValueChange = { price = it },
                    label = Slots.priceLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                OutlinedTextField(value = category, onValueChange = { category = it }, label = { Text("Category", color = FishTokTextSecondary) }, singleLine = true)
                OutlinedTextField(value = location, onValueChange = { location = it }, label = Slots.locationLabel, singleLine = true)
                OutlinedTextField(value = details, onValueChange = { details = it }, label = Slots.conditionDetailsLabel, minLines = 3)
                OutlinedTextField(value = imageUrl, onValueChange = { imageUrl = it }, label = { Text("Image URL", color = FishTokTextSecondary) }, singleLine = true)
                OutlinedTextField(value = buyNowUrl, onValueChange = { buyNowUrl = it }, label = { Text("Buy Now URL", color = FishTokTextSecondary) }, singleLine = true)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onAdd(title.trim(), priceValue ?: 0.0, category.trim(), location.trim(), details.trim(), imageUrl.trim(), buyNowUrl.trim())
                },
                enabled = title.isNotBlank() && priceValue != null,
                content = Slots.listTackleText
            )
        },
        dismissButton = {
            TextButton(onClick = onClose, content = Slots.cancelTextAlt)
        }
    )
}

@Composable
fun EditProfileDialog(
    profile: UserProfile,
    onClose: () -> Unit,
    onSave: (String, String, String, String) -> Unit
) {
    // The fields start from the profile at first composition. A new profile passed while the
    // dialog is open does not reset them, because remember has no keys here.
    var displayName by remember { mutableStateOf(profile.displayName) }
    var bio by remember { mutableStateOf(profile.bio) }
    var avatar by remember { mutableStateOf(profile.avatar) }
    var cover by remember { mutableStateOf(profile.coverImage) }
    // A picked image is stored as its content URI string in the same field a typed URL uses.
    // Cancelling the picker gives null, and the current value stays.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) avatar = uri.toString()
    }
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) cover = uri.toString()
    }
    // The clip comes before the background and the border, so the fill is cut to the rounded shape
    // and the border is drawn along the same corners.
    val chip = Modifier.clip(RoundedCornerShape(12.dp)).background(FishTokDarkBg).border(1.dp, FishTokBorder, RoundedCornerShape(12.dp))
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = FishTokCardBg) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                DialogHeader("Edit Profile", Slots.closeIconSecondaryAlt, onClose)
                Box(
                    modifier = Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(12.dp)).background(FishTokCardLightBg)
                ) {
                    if (cover.isNotBlank()) {
                        AsyncImage(model = cover, contentDescription = "Profile banner", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    // The chip is added after the padding and clickable comes last, so the tap
                    // area is the chip itself and not the padded margin.
                    Box(modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp).then(chip).clickable { coverPicker.launch("image/*") }) {
                        Slots.changeBannerRow()
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(64.dp).clip(CircleShape).background(FishTokAccent),
                        contentAlignment = Alignment.Center
                    ) {
                        // The initial letter is drawn first and the photo on top of it, so the
                        // letter shows only while no avatar is set or the image has not loaded. A
                        // blank display name shows no letter.
                        Text(displayName.take(1).uppercase(), color = FishTokDarkBg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        if (avatar.isNotBlank()) {
                            AsyncImage(model = avatar, contentDescription = "Profile photo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Box(modifier = chip.clickable { avatarPicker.launch("image/*") }) {
                        Slots.uploadPhotoRow()
                    }
                }
                // The text field and both picker buttons write the same avatar state. The trailing
                // icon opens the same picker as the Upload Photo chip.
                OutlinedTextField(
                    value = avatar,
                    onValueChange = { avatar = it },
                    label = Slots.profilePhotoUrlLabel,
                    singleLine = true,
                    trailingIcon = { IconButton(onClick = { avatarPicker.launch("image/*") }, content = Slots.pickFromGalleryBox) }
                )
                OutlinedTextField(
                    value = cover,
                    onValueChange = { cover = it },
                    label = Slots.profileBannerUrlLabel,
                    singleLine = true,
                    trailingIcon = { IconButton(onClick = { coverPicker.launch("image/*") }, content = Slots.pickBannerBox) }
                )
                OutlinedTextField(value = displayName, onValueChange = { displayName = it }, label = Slots.displayNameLabel, singleLine = true)
                OutlinedTextField(value = bio, onValueChange = { bio = it }, label = Slots.anglingBioLabel, minLines = 3)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onClose, content = Slots.cancelTextThird)
                    // Save needs only a non-blank display name; bio, avatar and banner may be sent
                    // as empty strings.
                    Button(
                        onClick = { onSave(displayName.trim(), bio.trim(), avatar.trim(), cover.trim()) },
                        enabled = displayName.isNotBlank(),
                        content = Slots.saveProfileContent
                    )
                }
            }
        }
    }
}

@Composable
fun AuthDialog(
    onClose: () -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    successMessage: String?
) {
    // Every piece of form state lives in AuthForm, so closing and reopening this dialog starts the
    // form empty in sign-in mode.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = FishTokCardBg) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                DialogHeader("FishTok", Slots.closeIcon, onClose)
                AuthForm(onLogin, onRegister, isLoading, errorMessage, successMessage)
            }
        }
    }
}

/** Sign in (username or email + password) or register (username, email, password); AuthScreen shares it. */
@Composable
internal fun AuthForm(
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    successMessage: String?
) {
    // Switching modes keeps whatever was typed. The email is kept while hidden, but only the
    // register call sends it.
    var isRegister by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Password is only checked as non-empty, while the username must be non-blank. For example,
    // username "ann" with password " " enables Sign In, but register mode with an empty email
    // stays disabled. Loading disables it in every mode.
    val canSubmit = !isLoading && username.isNotBlank() && password.isNotEmpty() && (!isRegister || email.isNotBlank())
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (isRegister) "Create your angler account" else "Sign in to FishTok",
                modifier = Modifier.weight(1f),
                color = FishTokTextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Box(modifier = Modifier.border(1.dp, FishTokSecondary, RoundedCornerShape(6.dp))) {
                Slots.ukBadge()
            }
        }
        // In sign-in mode the one field takes a username or an email, and its trimmed text is
        // passed as the first login argument either way.
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = if (isRegister) Slots.usernameLabel else ({ Text("Username or Email", color = FishTokTextSecondary) }),
            leadingIcon = Slots.personIcon,
            singleLine = true,
            enabled = !isLoading
        )
        if (isRegister) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Email", color = FishTokTextSecondary) },
                leadingIcon = Slots.emailIcon,
                singleLine = true,
                enabled = !isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
        }
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = Slots.passwordLabel,
            leadingIcon = Slots.lockIcon,
            singleLine = true,
            enabled = !isLoading,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // If the caller passes both messages, both are shown, the error first.
        errorMessage?.let { Text(it, color = FishTokLike, fontSize = 13.sp) }
        successMessage?.let { Text(it, color = FishTokSuccess, fontSize = 13.sp) }
        // Username and email are trimmed before sending. The password is sent exactly as typed,
        // spaces included.
        Button(
            onClick = {
                if (isRegister) onRegister(username.trim(), email.trim(), password) else onLogin(username.trim(), password)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit
        ) {
            Text(
                when {
                    isLoading -> "Please wait..."
                    isRegister -> "Create Account"
                    else -> "Sign In"
                },
                fontWeight = FontWeight.Bold
            )
        }
        // The mode toggle is disabled while loading, so the form cannot switch mode during a
        // request.
        TextButton(onClick = { isRegister = !isRegister }, enabled = !isLoading) {
            Text(
                if (isRegister) "Already have an account? Sign in" else "New angler? Create an account",
                color = FishTokSecondary
            )
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = FishTokTextPrimary, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun UserSettingsDialog(
    settings: UserAppSettings,
    onClose: () -> Unit,
    onUpdate: (UserAppSettings) -> Unit,
    onUnmuteUser: (String) -> Unit,
    onOpenUrl: (String, String) -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // The alert switch is seeded once from MessengerAlertService's saved flag. It is not part of
    // UserAppSettings and does not go through onUpdate.
    var alertsOn by remember { mutableStateOf(MessengerAlertService.enabled(context)) }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = FishTokCardBg) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                DialogHeader("Settings", Slots.closeIconFooter, onClose)
                // Each switch sends a copy with one field changed. The switch only shows the new
                // value once the caller passes back updated settings.
                SettingSwitch("Messages", settings.messagesEnabled) { onUpdate(settings.copy(messagesEnabled = it)) }
                SettingSwitch("Calls", settings.callsEnabled) { onUpdate(settings.copy(callsEnabled = it)) }
                SettingSwitch("Sounds", settings.soundsEnabled) { onUpdate(settings.copy(soundsEnabled = it)) }
                SettingSwitch("Bite alarms", settings.biteAlarmsEnabled) { onUpdate(settings.copy(biteAlarmsEnabled = it)) }
                SettingSwitch("Notifications", settings.notificationsEnabled) { onUpdate(settings.copy(notificationsEnabled = it)) }
                SettingSwitch("Only followers can message me", settings.requireFollowToMessage) { onUpdate(settings.copy(requireFollowToMessage = it)) }
                SettingSwitch("Show online status", settings.showOnlineStatus) { onUpdate(settings.copy(showOnlineStatus = it)) }
                // MessengerAlertService.setEnabled starts or stops the service directly, and a
                // failure shows a toast instead of reaching the caller.
                SettingSwitch("Background message alerts", alertsOn) { on ->
                    try {
                        MessengerAlertService.setEnabled(context, on)
                    } catch (error: Exception) {
                        Toast.makeText(context, "Background alerts could not be changed. Check Messenger notification settings.", Toast.LENGTH_LONG).show()
                    }
                    // Reading the flag back after the attempt keeps the switch true to the saved
                    // state. setEnabled saves only after the start or stop call returns, so after
                    // an exception the switch shows its previous value again.
                    alertsOn = MessengerAlertService.enabled(context)
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text("Muted anglers", color = FishTokTextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (settings.mutedUsers.isEmpty()) {
                    Text("Nobody is muted.", color = FishTokTextMuted, fontSize = 12.sp)
                }
                // One row per muted name. Unmute passes the name as the settings hold it, without
                // the "@" that is shown.
                settings.mutedUsers.forEach { username ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("@$username", modifier = Modifier.weight(1f), color = FishTokTextPrimary, fontSize = 14.sp)
                        TextButton(onClick = { onUnmuteUser(username) }, content = Slots.unmuteText)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // The three pages are resolved from relative names by FishTokUrlHelper and opened
                // through onOpenUrl with a fixed title.
                OutlinedButton(
                    onClick = { onOpenUrl(FishTokUrlHelper.resolveUrl("child-safety.html"), "Child Safety & Report") },
                    modifier = Modifier.fillMaxWidth(),
                    content = Slots.childSafetyContent
                )
                OutlinedButton(
                    onClick = { onOpenUrl(FishTokUrlHelper.resolveUrl("privacy.html"), "Privacy Policy") },
                    modifier = Modifier.fillMaxWidth(),
                    content = Slots.privacyPolicyContent
                )
                OutlinedButton(
                    onClick = { onOpenUrl(FishTokUrlHelper.resolveUrl("delete-account.html"), "Delete Account") },
                    modifier = Modifier.fillMaxWidth(),
                    content = Slots.deleteAccountContent
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Log out is passed straight to the caller with no confirmation step.
                    TextButton(onClick = onLogout, content = Slots.logOutContent)
                    Spacer(modifier = Modifier.weight(1f))
                    // Each switch is saved as it changes, so Save only closes the dialog.
                    Button(onClick = onClose, content = Slots.saveContent)
                }
            }
        }
    }
}

@Composable
fun AnglerProfileDialog(
    user: UserProfile,
    onClose: () -> Unit,
    onMessage: (UserProfile) -> Unit,
    onOpenMessages: () -> Unit,
    isFollowing: Boolean,
    onToggleFollow: (UserProfile) -> Boolean,
    onBlock: (UserProfile) -> Unit,
    isOnline: Boolean,
    showOnlineStatus: Boolean,
    onOpenUrl: (String, String) -> Unit
) {
    // toggleFollowUser answers the new state at once; the caller's isFollowing replaces it when it changes.
    var following by remember(user.username, isFollowing) { mutableStateOf(isFollowing) }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(20.dp), color = FishTokCardBg) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Box(modifier = Modifier.fillMaxWidth().height(120.dp).background(FishTokCardLightBg)) {
                    if (user.coverImage.isNotBlank()) {
                        AsyncImage(model = user.coverImage, contentDescription = "Profile banner", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd), content = Slots.closeIconWhite)
                }
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(64.dp)) {
                            Box(
                                modifier = Modifier.fillMaxSize().clip(CircleShape).background(FishTokAccent),
                                contentAlignment = Alignment.Center
                            ) {
                                // The initial falls back to the username when the display name is
                                // blank. For example, display name "" and username "reel" give
                                // "R".
                                Text(user.displayName.ifBlank { user.username }.take(1).uppercase(), color = FishTokDarkBg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                if (user.avatar.isNotBlank()) {
                                    AsyncImage(model = user.avatar, contentDescription = "${user.username} profile picture", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                }
                            }
                            // The dot is given both the online state and the user's visibility
                            // setting and is placed at the top end of the 64dp avatar box, with a
                            // border in the card colour.
                            OnlineStatusDot(
                                isOnline = isOnline,
                                visible = showOnlineStatus,
                                modifier = Modifier.align(Alignment.TopEnd),
                                size = 14.dp,
                                borderColor = FishTokCardBg
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(user.displayName.ifBlank { user.username }, color = FishTokTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("@${user.username}", color = FishTokTextSecondary, fontSize = 13.sp)
                            Text("${user.followers} followers · ${user.following} following", color = FishTokTextMuted, fontSize = 12.sp)
                        }
                    }
                    if (user.bio.isNotBlank()) {
                        Text(user.bio, color = FishTokTextPrimary, fontSize = 14.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button shows the value onToggleFollow returns at once. The remember
                        // keys on user.username and isFollowing replace it when the caller reports
                        // a different state or another user.
                        Button(onClick = { following = onToggleFollow(user) }, modifier = Modifier.weight(1f)) {
                            Text(if (following) "Following" else "Follow", fontWeight = FontWeight.Bold)
                        }
                        OutlinedButton(
                            onClick = { onMessage(user) },
                            modifier = Modifier.weight(1f),
                            border = BorderStroke(1.dp, FishTokSecondary),
                            content = Slots.sendMessageContent
                        )
                    }
                    // The profile link is built from the username, and the "@username" handle is
                    // passed as the page title.
                    TextButton(
                        onClick = { onOpenUrl("https://angling-portal.example/${user.username}", "@${user.username}") },
                        content = Slots.viewProfileContent
                    )
                    TextButton(onClick = { onBlock(user) }, content = Slots.blockUserText)
                }
            }
        }
    }
}

@Composable
fun FishTokInAppBrowserDialog(
    request: InAppBrowserRequest,
    onClose: () -> Unit,
    overlay: (@Composable () -> Unit)? = null
) {
    val context = LocalContext.current
    // Every holder is keyed on the request, so opening a different request starts from fresh
    // loading, error, navigation and title state.
    val webViewInstance = remember(request) { mutableStateOf<WebView?>(null) }
    val isLoading = remember(request) { mutableStateOf(true) }
    val hasLoadError = remember(request) { mutableStateOf(false) }
    val errorMessage = remember(request) { mutableStateOf("") }
    val currentUrl = remember(request) { mutableStateOf(request.url) }
    // The title starts as the initial title when one is given, otherwise the URL, until the chrome
    // client updates it.
    val pageTitle = remember(request) { mutableStateOf(request.initialTitle ?: request.url) }
    val canGoBack = remember(request) { mutableStateOf(false) }
    val canGoForward = remember(request) { mutableStateOf(false) }
    val sessionBootstrapped = remember(request) { mutableStateOf(false) }
    val loadingProgress = remember(request) { mutableIntStateOf(0) }
    // The pending file-chooser callback is held here so the launcher result, which arrives later,
    // can answer it.
    val fileChooserCallback: MutableState<ValueCallback<Array<Uri>>?> = remember(request) { mutableStateOf(null) }
    // parseResult turns the activity result into the URI array the WebView expects, which can be
    // null on cancel. The callback is cleared afterwards so it is never answered twice from here.
    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        fileChooserCallback.value?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        fileChooserCallback.value = null
    }
    // The effect is keyed on the request, so its disposal, which gets the WebView holder, runs
    // when the request changes or the dialog leaves composition.
    DisposableEffect(request) { WebViewDisposer(webViewInstance) }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = FishTokDarkBg) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, content = Slots.closeIcon)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(pageTitle.value, color = FishTokTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(currentUrl.value, color = FishTokTextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Back and forward act on the held WebView. Their enabled flags are the
                    // holders also passed to both clients.
                    IconButton(onClick = { webViewInstance.value?.goBack() }, enabled = canGoBack.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = FishTokTextSecondary)
                    }
                    IconButton(onClick = { webViewInstance.value?.goForward() }, enabled = canGoForward.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Forward", tint = FishTokTextSecondary)
                    }
                }
                if (isLoading.value) {
                    // Progress is held as 0 to 100 and scaled for the indicator; 45 becomes 0.45.
                    LinearProgressIndicator(progress = { loadingProgress.intValue / 100f }, modifier = Modifier.fillMaxWidth())
                }
                Box(modifier = Modifier.fillMaxSize()) {
                    // key(request) makes AndroidView run its factory again for a new request and
                    // build a new WebView. Without it the factory runs only once and the old page
                    // would stay.
                    key(request) {
                        AndroidView(
                            modifier = Modifier.fillMaxSize(),
                            factory = { viewContext ->
                                WebView(viewContext).apply {
                                    // JavaScript and DOM storage are enabled for the loaded pages,
                                    // and media may start playing without a user gesture.
                                    settings.javaScriptEnabled = true
                                    settings.domStorageEnabled = true
                                    settings.mediaPlaybackRequiresUserGesture = false
                                    // The client shares the holders that the toolbar and error
                                    // panel read, together with the request, the session flag,
                                    // onClose and the context.
                                    webViewClient = FishTokWebViewClient(
                                        isLoading, hasLoadError, currentUrl, canGoBack, canGoForward,
                                        request, sessionBootstrapped, onClose, context, errorMessage
                                    )
                                    webChromeClient = FishTokWebChromeClient(
                                        fileChooserLauncher, fileChooserCallback, context, request,
                                        loadingProgress, isLoading, canGoBack, canGoForward, pageTitle
                                    )
                                    // The instance is stored before loading starts, so the toolbar
                                    // buttons and the disposal effect can reach it from the first
                                    // page on.
                                    webViewInstance.value = this
                                    loadUrl(request.url)
                                }
                            }
                        )
                    }
                    // The error panel sits over the WebView in the same Box, and its opaque
                    // background hides the page. The message line may be empty.
                    if (hasLoadError.value) {
                        Column(
                            modifier = Modifier.fillMaxSize().background(FishTokDarkBg).padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("This page could not be loaded.", color = FishTokTextPrimary, fontWeight = FontWeight.Bold)
                            Text(errorMessage.value, color = FishTokTextSecondary, fontSize = 12.sp)
                        }
                    }
                    // The optional overlay is drawn last, so it appears above both the page and
                    // the error panel.
                    overlay?.invoke()
                }
            }
        }
    }
}
