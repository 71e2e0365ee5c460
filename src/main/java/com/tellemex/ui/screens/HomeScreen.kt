/*
 * Builds the home feed screen. It collects the view model's video list, top anglers and online
 * flag as Compose state. While the video list is empty, it shows a loading panel with a retry
 * button. Otherwise it shows up to eight angler avatars above a vertical pager with one
 * `VideoFeedCard` per post. The mute flag lives in `HomeScreen` and is passed to every card, so
 * muting one page mutes them all. Likes, follows, comments and profile taps go back up as
 * callbacks into the view model, which owns all post data.
 */
package com.tellemex.ui.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.tellemex.data.model.UserProfile
import com.tellemex.data.model.VideoPost
import com.tellemex.ui.components.*
import com.tellemex.ui.theme.*
import com.tellemex.ui.viewmodel.FishTokViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top-level screen composable. It reads all its data from the view model and sends every user
 * action back to it, so it keeps only UI state of its own: the refresh flag and the shared mute
 * flag.
 */
@Composable
fun HomeScreen(
    viewModel: FishTokViewModel,
    modifier: Modifier = Modifier
) {
    // `collectAsState` subscribes to each flow while the screen is composed. Every new emission
    // triggers a recomposition of the code that reads these delegated values.
    val videos by viewModel.videos.collectAsState()
    val topAnglers by viewModel.topAnglers.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    
    // This scope is tied to the composition, so a refresh coroutine launched from it is cancelled
    // when `HomeScreen` leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    // Held with `remember` rather than `rememberSaveable`, so the flag survives recompositions but
    // starts as false again after the composable is recreated.
    val isRefreshing = remember { mutableStateOf(false) }
    
    // Feed starts unmuted
    val isMuted = remember { mutableStateOf(false) }

    // Handle Refresh action
    val handleRefresh: () -> Unit = {
        isRefreshing.value = true
        coroutineScope.launch {
            // The handler starts the immediate background sync, refreshes the data and clears the
            // spinner one second later. If either call throws, isRefreshing stays true.
            HomeScreenRefreshHandler(viewModel, isRefreshing).refresh()
        }
    }

    // The key is the boolean, not the list, so the effect restarts only when emptiness flips. For
    // example, if the list goes from 0 to 5 to 7 items, the effect runs at the start, then again
    // at 0→5 where the check is false and nothing happens, and not at all at 5→7. It fires again
    // only if the list becomes empty later.
    LaunchedEffect(videos.isEmpty()) {
        if (videos.isEmpty()) {
            viewModel.refreshVideos()
            viewModel.refreshAllData()
        }
    }

    // Both the empty state and the feed sit inside the pull-to-refresh container, so pulling down
    // works even when no videos have loaded.
    FishTokPullToRefreshContainer(
        isRefreshing = isRefreshing.value,
        isConnected = isOnline,
        onRefresh = handleRefresh,
        modifier = modifier
    ) {
        // This branch is chosen whenever the list is empty, whether loading has not finished or it
        // returned nothing, so the spinner can stay up with no end.
        if (videos.isEmpty()) {
            // Elegant Refresh loader/Spinner
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(fishTokDarkBg)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The spinner turns without end. It does not track progress.
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = fishTokSecondary,
                        strokeWidth = 3.dp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "Loading FishTok UK Feed...",
                        color = fishTokTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "Connecting to specimen catches & angling creators",
                        color = fishTokTextSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The button repeats the two calls from the launched effect but does not touch
                    // `isRefreshing`, so the container's refresh indicator does not appear for a
                    // manual scan.
                    Button(
                        onClick = {
                            viewModel.refreshVideos()
                            viewModel.refreshAllData()
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = fishTokSecondary,
                            contentColor = fishTokPrimary
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Force API Scan", fontWeight = FontWeight.Bold)
                    }
                }
            }
        } else {
            // TikTok-style vertical video feed pager
            val pagerState = rememberPagerState(initialPage = 0, pageCount = { videos.size })
            
            // The angler row takes its natural height at the top, and the pager box below it takes
            // all remaining height through `weight(1f)`.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(fishTokDarkBg),
                horizontalAlignment = Alignment.Start
            ) {
                // Top anglers row above the video feed container
                if (topAnglers.isNotEmpty()) {
                    // Caps the row at eight avatars. A shorter list is shown as it is.
                    val displayedAnglers = topAnglers.take(8)
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A tap on a story avatar opens that angler by username, the same
                        // view-model call the feed cards use for their avatar and caption taps.
                        items(displayedAnglers) { angler ->
                            AnglerStoryItem(
                                angler = angler,
                                isOnline = isOnline,
                                onClick = {
                                    viewModel.viewUserByUsername(angler.username)
                                }
                            )
                        }
                    }
                }

                // Box with gap to adjust video player layout
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // `pagerState` reads `videos.size` through its `pageCount` lambda on each use.
                    // When more posts arrive, the pager gains pages without being rebuilt, and the
                    // index passed here stays inside the current list.
                    VerticalPager(
                        state = pagerState,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(20.dp))
                            .border(1.dp, fishTokBorder, RoundedCornerShape(20.dp))
                            .background(fishTokDarkBg)
                    ) { index ->
                        val post = videos[index]
                        // `isActive` is true only for the settled current page. While swiping from
                        // page 2 to page 3, both cards are inactive until scrolling stops, so at
                        // most one card is active at any moment.
                        VideoFeedCard(
                            video = post,
                            isActive = pagerState.currentPage == index && !pagerState.isScrollInProgress,
                            isMuted = isMuted.value,
                            onToggleMute = { isMuted.value = !isMuted.value },
                            onLikeClick = { viewModel.toggleLike(post) },
                            onCommentClick = { viewModel.openComments(post) },
                            onShareClick = { viewModel.openShare(post) },
                            onSaveClick = { viewModel.toggleSave(post) },
                            onFollowClick = { viewModel.toggleFollow(post) },
                            onJoinLiveClick = { viewModel.joinLiveStream(post) },
                            onAnglerClick = { username -> viewModel.viewUserByUsername(username) },
                            onOpenBrowser = { url, title -> viewModel.openBrowser(url, title) }
                        )
                    }
                }
            }
        }
    }
}

// Render a stylish TikTok-looking Story avatar for top anglers
@Composable
fun AnglerStoryItem(
    angler: UserProfile,
    isOnline: Boolean = true,
    showPulse: Boolean = true,
    onClick: () -> Unit
) {
    // `clickable` comes before `padding`, so the 2dp padding is part of the tap area.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .clickable { onClick() }
            .padding(2.dp)
    ) {
        // The 50dp outer box is larger than the 46dp ring. This gives the status dot, aligned
        // `TopEnd`, room to sit on the ring's corner instead of being clipped by the circle.
        Box(
            modifier = Modifier.size(50.dp),
            contentAlignment = Alignment.Center
        ) {
            // Avatar container with gradient ring
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.sweepGradient(listOf(fishTokSecondary, fishTokBrandBlue, fishTokAccentGold, fishTokSecondary))
                    )
                    .padding(2.dp),
                contentAlignment = Alignment.Center
            ) {
                // The ring box applies its 2dp padding after the gradient background, and this
                // dark circle fills only the padded area. As a result, the gradient shows only as
                // a 2dp ring around the avatar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(fishTokDarkBg),
                    contentAlignment = Alignment.Center
                ) {
                    // `isNotBlank` sends a whitespace-only avatar to the initial fallback. For an
                    // empty username, `take(1)` gives an empty string, so the circle stays plain.
                    if (angler.avatar.isNotBlank()) {
                        AsyncImage(
                            model = angler.avatar,
                            contentDescription = angler.username,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = angler.username.take(1).uppercase(),
                            color = fishTokSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // showPulse defaults to true, so every story avatar shows its dot unless the caller
            // passes false. HomeScreen does not pass it.
            OnlineStatusDot(
                isOnline = isOnline,
                visible = showPulse,
                modifier = Modifier.align(Alignment.TopEnd),
                size = 10.dp,
                borderColor = fishTokDarkBg
            )
        }

        Spacer(modifier = Modifier.height(3.dp))
        // A single line with an ellipsis keeps long names from widening the 50dp item.
        Text(
            text = "@${angler.username}",
            color = fishTokTextPrimary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Core Card representation for each widescreen/vertical video feed screen
@Composable
fun VideoFeedCard(
    video: VideoPost,
    isActive: Boolean,
    isMuted: Boolean,
    onToggleMute: () -> Unit,
    onLikeClick: () -> Unit,
    onCommentClick: () -> Unit,
    onShareClick: () -> Unit,
    onSaveClick: () -> Unit,
    onFollowClick: () -> Unit,
    onJoinLiveClick: () -> Unit = {},
    onAnglerClick: (String) -> Unit = {},
    onOpenBrowser: ((url: String, title: String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keyed by the post id, so the play state goes back to playing whenever this card shows a
    // different post. It is not keyed to `isActive`, so a paused card stays paused after a swipe
    // away and back.
    var isPlaying = remember(video.id) { mutableStateOf(true) }
    // Not keyed, so this flag stays with the card slot across recompositions.
    var showHeartAnimation = remember { mutableStateOf(false) }
    // Heart-hide timers run in this scope and are cancelled if the card leaves composition before
    // the delay ends.
    val scope = rememberCoroutineScope()

    // Children of this box are drawn in declaration order, so each later layer sits on top. The
    // player is at the bottom, then a gradient that stays clear down to 60% of the height and
    // darkens to 88% black at the bottom, then the heart, the badges, the action column and the
    // caption.
    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(video.id, video.isLiked) {
                // The gesture detector restarts when the post or its like changes, so the
                // double-tap handler sees the current post and whether it is liked.
                detectTapGestures(
                    onDoubleTap = {
                        // Double tap likes the video if not already liked
                        if (!video.isLiked) {
                            // A double tap only ever likes a post, never unlikes it. The heart
                            // still plays on an already-liked post.
                            onLikeClick()
                        }
                        showHeartAnimation.value = true
                        scope.launch {
                            // Each double tap starts its own timer. If a second tap comes 0.5s
                            // after the first, the first timer still clears the flag at 1.0s, so
                            // the heart hides 0.5s after the second tap.
                            delay(1000)
                            showHeartAnimation.value = false
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // 1. Underlying real/fallback realistic Video engine
        FishTokVideoPlayer(
            videoUrl = video.videoUrl,
            thumbnailUrl = video.thumbnail,
            isActive = isActive,
            isMutedGlobal = isMuted,
            isPlaying = isPlaying.value,
            onTogglePlay = { isPlaying.value = !isPlaying.value }
        )

        // 2. Elegant Dark Gradient Overlay to ensure text and button visibility
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.0f to Color.Transparent,
                        0.6f to Color.Transparent,
                        0.82f to Color.Black.copy(alpha = 0.55f),
                        1.0f to Color.Black.copy(alpha = 0.88f)
                    )
                )
        )

        // 3. Double Tap Heart Animation overlay
        if (showHeartAnimation.value) {
            // The heart starts at zero each time it appears and springs up to 1.3 once shown.
            var heartShown by remember { mutableStateOf(false) }
            // The remembered flag lives only as long as this `if` block is composed. When the
            // heart hides, the state is discarded, and the next appearance starts from a new
            // `false`. The effect then sets it to true after the first frame, which changes the
            // target from 0 to 1.3 and starts the spring. If the target were set directly, it
            // would never change and nothing would animate.
            LaunchedEffect(Unit) { heartShown = true }
            // The medium-bouncy spring overshoots before settling, so the heart briefly passes
            // 1.3× on the way in.
            val heartScale by animateFloatAsState(
                targetValue = if (heartShown) 1.3f else 0f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                label = "heartScale"
            )
            // `contentDescription` is null because the heart is decoration. The like itself comes
            // through the action button.
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = null,
                modifier = Modifier
                    .size(90.dp)
                    .scale(heartScale)
                    .align(Alignment.Center),
                tint = fishTokSecondary
            )
        }

        // 4. Floating "Live Stream" badge at TopStart
        if (video.isLive) {
            // The badge appears only for live posts. The click sits on the inner `Row` after its
            // own padding, so the whole pill, including its padding, is the tap target.
            Surface(
                color = fishTokPrimary,
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, fishTokPrimaryContainer),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 12.dp)
            ) {
                Row(
                    modifier = Modifier
                        .clickable(onClick = onJoinLiveClick)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(fishTokLike)
                    )
                    Spacer(Modifier.width(5.dp))
                    Text(
                        text = "WATCH LIVE",
                        color = fishTokSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // 5. TopEnd Sound Toggle button
        IconButton(
            onClick = onToggleMute,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 12.dp)
                .size(34.dp)
                .clip(CircleShape)
                .background(fishTokCardBg.copy(alpha = 0.75f))
                .border(1.dp, fishTokBorder, CircleShape)
        ) {
            // The icon reflects the shared mute flag passed in from the screen, not any state held
            // by this card.
            Icon(
                imageVector = if (isMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                contentDescription = "Mute Toggle",
                tint = fishTokTextPrimary,
                modifier = Modifier.size(16.dp)
            )
        }


        // Right-side column with the angler avatar and the social actions
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 6.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // `BottomCenter` alignment, together with the follow badge's 5dp downward offset,
            // places the plus badge overlapping the lower edge of the avatar.
            Box(
                contentAlignment = Alignment.BottomCenter
            ) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(fishTokAccent)
                        .border(1.5.dp, fishTokDarkBg, CircleShape)
                        .clickable { onAnglerClick(video.username) },
                    contentAlignment = Alignment.Center
                ) {
                    // Uses `isNotEmpty`, so only an empty string falls back to initials here. A
                    // whitespace-only URL still goes to `AsyncImage`, unlike the story avatar,
                    // which checks `isNotBlank`.
                    if (video.userAvatar.isNotEmpty()) {
                        AsyncImage(
                            model = video.userAvatar,
                            contentDescription = video.username,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Shows up to two uppercased characters of the username in a fixed colour
                        // on the accent background.
                        Text(
                            text = video.username.take(2).uppercase(),
                            color = Color(0xFF492532),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // The plus badge appears only before following. Unfollowing is done through the
                // caption's pill, which toggles in both directions.
                if (!video.isFollowing) {
                    Box(
                        modifier = Modifier
                            .offset(y = 5.dp)
                            .size(15.dp)
                            .clip(CircleShape)
                            .background(fishTokSecondary)
                            .clickable { onFollowClick() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = "Follow",
                            tint = fishTokPrimary,
                            modifier = Modifier.size(10.dp)
                        )
                    }
                }
            }

            // Adds a small gap below the badge, which hangs 5dp under the avatar.
            Spacer(Modifier.height(2.dp))

            // Elegant vertical icon actions stack (Compact size)
            // Like / Heart button
            ElegantActionButton(
                icon = if (video.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                label = video.likes.toString(),
                tint = if (video.isLiked) fishTokSecondary else fishTokTextPrimary,
                isSelected = video.isLiked,
                onClick = onLikeClick
            )

            // Comment button
            ElegantActionButton(
                icon = Icons.Outlined.ChatBubbleOutline,
                label = video.commentsCount.toString(),
                tint = fishTokTextPrimary,
                isSelected = false,
                onClick = onCommentClick
            )

            // Bookmark / Save button
            ElegantActionButton(
                icon = if (video.isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                label = if (video.isSaved) "Saved" else "Save",
                tint = if (video.isSaved) fishTokAccent else fishTokTextPrimary,
                isSelected = video.isSaved,
                onClick = onSaveClick
            )

            // Share button
            ElegantActionButton(
                icon = Icons.Filled.Share,
                label = "Share",
                tint = fishTokTextPrimary,
                isSelected = false,
                onClick = onShareClick
            )

            // The report button receives only the post id. Anything it does happens outside this
            // card's callbacks.
            ReportVideoButton(videoId = video.id)
        }

        // 6. Caption elements anchored BottomStart
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 10.dp, end = 54.dp, bottom = 2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The caption column's 54dp end padding keeps this text clear of the action column on
            // the right. A tap anywhere on this name row, apart from the follow pill's own click,
            // opens the angler's profile.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.clickable { onAnglerClick(video.username) }
            ) {
                Text(
                    text = "@${video.username}",
                    color = fishTokTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // The verified tick is shown only when the post marks its author as verified.
                if (video.userVerified) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = "Verified Angler",
                        tint = fishTokSecondary,
                        modifier = Modifier.size(13.dp)
                    )
                }

                // Mini Inline Follow-Toggle Pill Button
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = if (video.isFollowing) fishTokCardBg else fishTokSecondary,
                    border = if (video.isFollowing) BorderStroke(0.8.dp, fishTokSecondary) else null,
                    modifier = Modifier.clickable(onClick = onFollowClick)
                ) {
                    Text(
                        text = if (video.isFollowing) "Following" else "+ Follow",
                        color = if (video.isFollowing) fishTokSecondary else fishTokPrimary,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // The title is cut to one line with an ellipsis. The line below shows either the
            // description or, as a fallback, the location and fish type.
            Text(
                text = video.title,
                color = fishTokTextPrimary,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            
            // Description or location fallback
            if (video.description.isNotBlank() && video.description != video.title) {
                // The description is shown only when it has visible text and differs from the
                // title. For example, a post whose title and description are both "Big carp" shows
                // the location line instead, so the same text is not printed twice.
                Text(
                    text = video.description,
                    color = fishTokTextSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // Fallback line. Empty location or fish type values still print with their icons
                // and separator.
                Text(
                    text = "📍 ${video.location} • 🐟 ${video.fishType}",
                    color = fishTokTextSecondary,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Tags row
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // When the post has no tags, three defaults are built. The last is the fish type
                // in lower case with spaces removed, so "Common Carp" becomes "commoncarp". Only
                // space characters are removed.
                val displayTags = if (video.tags.isNotEmpty()) {
                    video.tags
                } else {
                    listOf("ukfishing", "specimen", video.fishType.lowercase().replace(" ", ""))
                }
                // At most three tags are shown. A `#` is added only when missing, so "carp"
                // becomes "#carp" and "#pike" stays as it is. The fallback list has exactly three
                // entries, so all of them appear.
                displayTags.take(3).forEach { tag ->
                    Text(
                        text = if (tag.startsWith("#")) tag else "#$tag",
                        color = fishTokSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Scrolling tackle ads ticker
            AmazonFishingAdsTicker(
                modifier = Modifier.padding(top = 2.dp),
                onOpenUrl = onOpenBrowser
            )
        }
    }
}

/**
 * A round icon with a text label under it, used for each entry in the card's action column.
 * `isSelected` only changes the circle's fill and border, and the caller picks the icon and tint.
 */
@Composable
fun ElegantActionButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The click is on the whole column, so both the icon and the label respond. Caller modifiers
    // are applied before it.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.clickable { onClick() }
    ) {
        // Selected buttons get a 25% secondary-colour fill and a 50% secondary border. Unselected
        // ones use the card background at 70% with the standard border.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (isSelected) fishTokSecondary.copy(alpha = 0.25f) else fishTokCardBg.copy(alpha = 0.7f))
                .border(1.dp, if (isSelected) fishTokSecondary.copy(alpha = 0.5f) else fishTokBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the icon's content description, so for the like button it is
            // the like count.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = tint,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(modifier = Modifier.height(2.dp))
        // The label colour stays fixed whatever the tint, so only the icon changes colour when the
        // button is selected.
        Text(
            text = label,
            color = fishTokTextPrimary,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
