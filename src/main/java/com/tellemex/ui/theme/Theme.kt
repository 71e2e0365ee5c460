/*
 * Wraps content in a MaterialTheme built from a fixed dark ocean color scheme and the shared
 * Typography. Outside editor preview, it also paints the host Activity's status and navigation
 * bars with the dark background color. That bar setup runs in a SideEffect after each successful
 * composition, and it needs the view's context to be an Activity.
 */
package com.tellemex.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Error reuses the like red; any role not set here keeps its darkColorScheme default.
 */
private val FishTokOceanColorScheme = darkColorScheme(
    primary                = FishTokSecondary,   // Bright Cyan/Ocean for buttons and icons
    onPrimary              = FishTokDarkBg,
    primaryContainer       = FishTokPrimaryContainer,
    onPrimaryContainer     = FishTokSecondary,

    secondary              = FishTokAccent,      // Sky Blue for secondary accents
    onSecondary            = FishTokDarkBg,
    secondaryContainer     = FishTokCardLightBg,
    onSecondaryContainer   = FishTokAccent,

    background             = FishTokDarkBg,
    onBackground           = FishTokTextPrimary,

    surface                = FishTokCardBg,
    onSurface              = FishTokTextPrimary,

    surfaceVariant         = FishTokCardLightBg,
    onSurfaceVariant       = FishTokTextSecondary,

    error                  = FishTokLike,
    onError                = Color.White,

    outline                = FishTokBorder,
)

@Composable
fun FishTokTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    // Preview rendering skips this block, so the Activity cast and the window calls run only on a
    // device.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = FishTokDarkBg.toArgb()
            window.navigationBarColor = FishTokDarkBg.toArgb()
            // False asks for light icons, so they stay visible on the dark bars.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
        }
    }
    MaterialTheme(
        colorScheme = FishTokOceanColorScheme,
        typography  = Typography,
        content     = content,
    )
}
