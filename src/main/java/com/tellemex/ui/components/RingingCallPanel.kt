package com.tellemex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.tellemex.ui.theme.FishTokDarkBg
import com.tellemex.ui.theme.FishTokPrimary
import com.tellemex.ui.theme.FishTokSecondary
import com.tellemex.ui.theme.FishTokTextPrimary

/** Content of the ringing call panel's cancel button row. */
val RingingCallPanelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Hang up",
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("Cancel call")
}

/**
 * Full-screen panel shown while a call is ringing: the other user's
 * avatar (or initials), their name, a "Calling..." hint and a hang-up button.
 */
@Composable
fun RingingCallPanel(
    username: String,
    avatar: String,
    onHangUp: () -> Unit
) {
    // Relative avatar paths are resolved against the site root; anything else unusable shows initials only.
    val imageUrl: String? = when {
        avatar.startsWith("https://") -> avatar
        avatar.isNotBlank() && avatar != "null" && !avatar.contains(":") && !avatar.startsWith("//") -> {
            "https://media.example/${avatar.trimStart('/')}"
        }
        else -> null
    }

    // The empty clickable consumes taps so they do not reach whatever is drawn beneath the
    // full-screen panel.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(FishTokDarkBg)
            .clickable {} // absorb taps; nothing else to tap yet.
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(180.dp)
                .clip(CircleShape)
                .background(FishTokPrimary),
            contentAlignment = Alignment.Center
        ) {
            // take(2) is safe on short names: an empty username gives an empty circle and "a"
            // gives "A".
            Text(
                text = username.take(2).uppercase(),
                color = FishTokTextPrimary,
                fontSize = 48.sp
            )
            // Drawn after the initials inside the same Box, so the image covers them once it
            // loads; while it loads, or if it fails, the initials stay visible.
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = "$username profile picture",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        Text(
            text = "@$username",
            color = FishTokTextPrimary,
            fontSize = 26.sp
        )
        Text("Calling...", modifier = Modifier.padding(12.dp), color = FishTokSecondary )

        Spacer(Modifier.height(48.dp))

        // The red container colour is fixed here rather than taken from the theme, so it stays the
        // same in every theme.
        Button(
            onClick = onHangUp,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E)),
            content = { Text("Hang up") }
        )
    }
}
