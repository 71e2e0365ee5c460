/*
 * Holds fixed composable lambdas for the profile screen's dialog texts, title and action rows.
 * They are built once as object properties, so callers pass the same instances on every
 * composition. None of them reads parameters or state. The RowScope ones fit row-shaped content
 * slots such as button content.
 */
package com.tellemex.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokSecondary

// Shared composable lambdas without captured state, used by the profile screen.
object ProfileScreenSlots {
  /**
   * Tinted FishTokLike, the same colour as the Log Out content.
   */
  internal val deleteText: @Composable RowScope.() -> Unit = {
    Text(text = "Delete", color = FishTokLike)
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val deleteVideoTitle: @Composable () -> Unit = {
    Text(text = "Delete video?")
  }

  /**
   * A small CameraAlt icon and bold label in FishTokSecondary, with a 4dp gap, padded as a compact
   * pill.
   */
  internal val editBannerRow: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      Icon(imageVector = Icons.Default.CameraAlt, contentDescription = "Edit Banner", modifier = Modifier.size(13.dp), tint = FishTokSecondary)
      Spacer(modifier = Modifier.width(4.dp))
      Text(text = "Edit Banner", color = FishTokSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Settings, contentDescription = "Settings", modifier = Modifier.size(17.dp), tint = FishTokSecondary)
  }

  /**
   * The icon has no contentDescription because the "Log Out" text beside it already labels the
   * action.
   */
  internal val logOutContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Logout, contentDescription = null, modifier = Modifier.size(13.dp), tint = FishTokLike)
    Spacer(modifier = Modifier.width(3.dp))
    Text(text = "Log Out", color = FishTokLike, fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * No tint or colour is given, so the icon and text take the enclosing content colour.
   */
  internal val editProfileContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(13.dp))
    Spacer(modifier = Modifier.width(3.dp))
    Text(text = "Edit Profile", fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }
}
