/*
 * Shows a joined live stream full screen, with a SurfaceViewRenderer at the back that the view
 * model attaches to LiveKit and an overlay column of controls on top. Comments and the like count
 * come from view-model flows, while the comment draft is local state. Leaving (by button or back),
 * posting a comment and liking are all view-model calls; the screen never changes the stream
 * itself. The header's avatar, name, title and viewer count come from the stream argument, so they
 * change only when the caller passes a new LiveStream.
 */
package com.tellemex.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.tellemex.data.model.LiveStream
import com.tellemex.ui.components.FishTokDialogSlots
import com.tellemex.ui.theme.FishTokBorder
import com.tellemex.ui.theme.FishTokCardBg
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokLiveRed
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary
import com.tellemex.ui.theme.FishTokTextSecondary
import com.tellemex.ui.viewmodel.FishTokViewModel
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Full-screen viewer for a live stream that FishTokViewModel has joined: the broadcaster's LiveKit
 * video, the live comments, a like button and leave (also on back).
 */
@Composable
fun LiveViewingStudio(stream: LiveStream, viewModel: FishTokViewModel) {
    // A list of plain strings; the list's last element ends up drawn at the bottom of the comment
    // column below.
    val comments by viewModel.liveComments.collectAsState()
    // The like count is only read from this flow, never incremented locally, so a tap shows up
    // only once the view model emits a new value.
    val likes by viewModel.liveStreamLikes.collectAsState()
    // The draft lives only in this composition: it is cleared after each send and lost when the
    // screen leaves composition.
    var commentText by remember { mutableStateOf("") }

    // System back is intercepted so it leaves the stream through the view model, exactly like the
    // red button, rather than only popping the screen.
    BackHandler { viewModel.leaveLiveStream() }

    // Children stack in order, so the renderer created by the factory is drawn first, behind the
    // overlay column. The factory runs once to create and attach it, and onRelease releases it
    // when this screen leaves composition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The view model hands the surface to LiveKit, which draws the broadcaster's camera on it.
        AndroidView(
            factory = { context -> SurfaceViewRenderer(context).also(viewModel::attachLivePreview) },
            onRelease = { renderer -> renderer.release() },
            modifier = Modifier.fillMaxSize()
        )

        // The insets padding applies only to the overlay, so the header and comment box stay clear
        // of system bars while the video behind still fills the whole screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(12.dp)
        ) {
            // Broadcaster, title, viewers and leave
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A 38dp circle; clip comes before background, so the card colour is also circular
                // and the avatar image is cropped to the circle.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(FishTokCardBg),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank avatar URL falls back to the username's first letter, uppercased. An
                    // empty username gives an empty letter.
                    if (stream.userAvatar.isNotBlank()) {
                        AsyncImage(
                            model = stream.userAvatar,
                            contentDescription = stream.username,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = stream.username.take(1).uppercase(),
                            color = FishTokSecondary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // weight(1f) gives the name and title column the remaining width, pushing the
                // badge, viewer count and leave button to the end. The title is cut to one line
                // with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "@${stream.username}",
                        color = FishTokTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stream.title,
                        color = FishTokTextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Surface(shape = RoundedCornerShape(6.dp), color = FishTokLiveRed) {
                    Text(
                        text = "LIVE",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                Icon(
                    imageVector = Icons.Filled.Visibility,
                    contentDescription = "Viewers",
                    tint = FishTokTextPrimary,
                    modifier = Modifier.size(14.dp)
                )
                // The count is read from the stream parameter, not from a flow, so it stays fixed
                // until the caller recomposes with a new LiveStream.
                Text(text = stream.viewerCount.toString(), color = FishTokTextPrimary, fontSize = 11.sp)
                // Calls the same leaveLiveStream as back; the icon comes from the shared
                // FishTokDialogSlots.endCallIcon.
                IconButton(
                    onClick = { viewModel.leaveLiveStream() },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(FishTokLiveRed),
                    content = FishTokDialogSlots.endCallIcon
                )
            }

            // This weighted spacer takes all free height, pinning the comments and the input row
            // to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // Live comments, newest at the bottom
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .heightIn(max = 220.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With reverseLayout, item 0 sits at the bottom, and asReversed gives a reversed
                // view of the list. So ["a","b","c"] shows c at the bottom and a at the top. The
                // column is capped at 220dp, so older comments scroll off above. Items have no
                // key, so they are tracked by position.
                items(comments.asReversed()) { comment ->
                    Surface(shape = RoundedCornerShape(10.dp), color = Color.Black.copy(alpha = 0.45f)) {
                        Text(
                            text = comment,
                            color = FishTokTextPrimary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
            }

            // Comment box, send and like
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A single-line field on a translucent black container, so the video stays visible
                // behind it.
                OutlinedTextField(
                    value = commentText,
                    onValueChange = { commentText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Say something...", color = FishTokTextSecondary, fontSize = 12.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = FishTokTextPrimary,
                        unfocusedTextColor = FishTokTextPrimary,
                        focusedContainerColor = Color.Black.copy(alpha = 0.45f),
                        unfocusedContainerColor = Color.Black.copy(alpha = 0.45f),
                        focusedBorderColor = FishTokSecondary,
                        unfocusedBorderColor = FishTokBorder
                    )
                )
                // Enabled only for non-blank text, so whitespace-only comments cannot be sent. The
                // text goes out untrimmed, and the draft is cleared right after the call whatever
                // postLiveComment does.
                IconButton(
                    onClick = {
                        viewModel.postLiveComment(commentText)
                        commentText = ""
                    },
                    enabled = commentText.isNotBlank()
                ) {
                    Icon(Icons.Filled.Send, contentDescription = "Send comment", tint = FishTokSecondary)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each tap makes one addLiveStreamLike call; there is no local debounce or
                    // limit.
                    IconButton(onClick = { viewModel.addLiveStreamLike() }) {
                        Icon(Icons.Filled.Favorite, contentDescription = "Like", tint = FishTokLike)
                    }
                    Text(text = likes.toString(), color = FishTokTextPrimary, fontSize = 10.sp)
                }
            }
        }
    }
}
