/*
 * Wraps any content in a pull-down gesture that calls the caller's refresh callback when the user
 * releases after a long enough pull. It also draws a floating header card showing the pull and
 * connection state. The drag handler writes a damped distance into local state. An animated spring
 * follows that distance, or holds at 110 while isRefreshing is true, and both the content shift
 * and the header position read only the animated value. The caller owns the refresh lifecycle: it
 * must set isRefreshing after onRefresh and clear it when done, since nothing here changes it.
 */
package com.tellemex.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.fishTokBorderActive
import com.tellemex.ui.theme.fishTokPrimary
import com.tellemex.ui.theme.fishTokSecondary
import com.tellemex.ui.theme.fishTokTextPrimary
import com.tellemex.ui.theme.fishTokTextSecondary
import com.tellemex.ui.theme.fishTokWarning
import kotlin.math.roundToInt

/**
 * canPull switches the drag detector off unless a refresh is running, while isConnected only
 * changes the header's icon, texts and colors, never the gesture.
 */
@Composable
fun FishTokPullToRefreshContainer(
    isRefreshing: Boolean,
    isConnected: Boolean,
    onRefresh: () -> Unit,
    canPull: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Raw damped pull in pixels, kept between 0 and 240. It is the spring's target only while not
    // refreshing, and it drops to 0 at every drag end, cancel or detector restart, so the header
    // springs back.
    var pullDistance by remember { mutableStateOf(0f) }

    // Animated offset translation for the pull gesture
    val pullOffset by animateFloatAsState(
        targetValue = if (isRefreshing) 110f else pullDistance,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "pullOffset"
    )

    // Rotating arrow spinner animation for refreshing state
    val infiniteTransition = rememberInfiniteTransition(label = "spin")
    val spin by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "spinRot"
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(canPull, isRefreshing) {
                // When neither pulling nor refreshing, no detector is installed, so drags pass
                // through to the content. The keys restart this block whenever canPull or
                // isRefreshing changes; a pull that a restart cut short is reset here.
                pullDistance = 0f
                if (canPull || isRefreshing) {
                    detectVerticalDragGestures(
                        onDragEnd = {
                            if (pullDistance >= 140f && !isRefreshing) {
                                // Checked only on release. It needs a damped distance of at least
                                // 140, which is about 280 px of finger travel given the 0.5
                                // factor. A shorter release just springs back.
                                onRefresh()
                            }
                            pullDistance = 0f
                        },
                        onDragCancel = {
                            pullDistance = 0f
                        },
                        onVerticalDrag = { change, dragAmount ->
                            // Only react to downward drags or while already pulled
                            if (dragAmount > 0 || pullDistance > 0f) {
                                // Consuming the movement stops the content underneath from also
                                // receiving it while the pull is active. Upward drags that start
                                // from rest are left unconsumed.
                                change.consume()
                                // Apply natural damping to the drag
                                val newDistance = pullDistance + dragAmount * 0.5f
                                // Only half the finger movement counts, and the result is clamped.
                                // For example, from 100 a 60 px drag adds 30, giving 130. Upward
                                // drags can never go below 0, and the total never exceeds 240,
                                // which is 480 px of travel.
                                pullDistance = newDistance.coerceIn(0f, 240f)
                            }
                        }
                    )
                }
            }
    ) {
        // Main content shifted slightly down to reveal spinner header
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(0, (pullOffset * 0.4f).roundToInt()) }
        ) {
            // The content moves down by 0.4 of the animated pull, so at the 110 refresh hold it
            // sits 44 px lower.
            content()
        }

        // Floating Pull-To-Refresh Custom Spinner Header
        val showSpinner = pullOffset > 10f || isRefreshing
        // The 10 px cutoff hides the header for tiny jitters. isRefreshing keeps it visible while
        // the spring is still approaching 110.
        if (showSpinner) {
            // Fraction of the 140 threshold reached; a pull of 70 gives 0.5. It drives the arrow
            // angle, its tint and the release hint.
            val progress = (pullOffset / 140f).coerceIn(0f, 1f)

            // The header's top is pullOffset minus 50, but never less than 16 px. At the 110 hold
            // it sits at 60, and on small pulls it stays pinned at 16.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, (pullOffset - 50f).coerceAtLeast(16f).roundToInt()) }
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(20.dp),
                color = fishTokPrimary.copy(alpha = 0.96f),
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, fishTokBorderActive)
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isRefreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = fishTokSecondary,
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        // Icon rotates along with the pull progress
                        val arrowRotation = 180f * progress
                        // The arrow turns 180 times progress degrees, so it is at 90 at half the
                        // threshold. It becomes the offline icon when not connected. The tint
                        // switches once the animated pull reaches 140, the same threshold that
                        // release applies to the raw distance.
                        Icon(
                            imageVector = if (!isConnected) Icons.Filled.WifiOff else Icons.Filled.Refresh,
                            contentDescription = "Pull to refresh",
                            modifier = Modifier
                                .size(20.dp)
                                .rotate(if (isRefreshing) spin else arrowRotation),
                            tint = if (progress >= 1f) fishTokSecondary else fishTokTextSecondary
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Branches are checked in order: refreshing texts depend on the
                        // connection, and otherwise the hint becomes a release prompt once
                        // progress reaches 1.
                        Text(
                            text = if (isRefreshing && isConnected) "Syncing FishTok.org feed..." 
                                   else if (isRefreshing && !isConnected) "Reloading Room cached videos..."
                                   else if (progress >= 1f) "Release to refresh feed" 
                                   else "Pull down to sync videos",
                            color = fishTokTextPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )

                        // This line depends only on isConnected, not on pull or refresh state.
                        Text(
                            text = if (isConnected) "Connected to fishtok.org API" 
                                   else "Offline mode active \u2022 Room Database",
                            color = if (isConnected) fishTokSecondary else fishTokWarning,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
