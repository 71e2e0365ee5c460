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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tellemex.ui.theme.FishTokLike
import com.tellemex.ui.theme.FishTokSecondary

// Shared composable lambdas without captured state, used by the profile screen.
object `ComposableSingletons$ProfileScreenKt` {
  /**
   * The number passed to composableLambdaInstance is the lambda's key and is repeated in the
   * property name; keep the two identical and unique within this object.
   */
  internal val `lambda$-726250296`: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(
          -726250296,
          false,
          @Composable fun RowScope.() {
            // This label is tinted with FishTokLike so the destructive choice stands apart from
            // the plain Cancel label.
            Text(text = "Delete", color = FishTokLike)
          },
      ) as @Composable() (RowScope.() -> Unit)

  internal val `lambda$-1556903930`: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(
          -1556903930,
          false,
          @Composable fun RowScope.() {
            Text(text = "Cancel")
          },
      ) as @Composable() (RowScope.() -> Unit)

  internal val `lambda$893616033`: @Composable() (() -> Unit) = composableLambdaInstance(
      893616033,
      false,
      @Composable fun() {
        Text(text = "Delete video?")
      },
  ) as @Composable() (() -> Unit)

  internal val `lambda$-946913490`: @Composable() (() -> Unit) = composableLambdaInstance(
      -946913490,
      false,
      @Composable fun() {
        Row(
          modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start
        ) {
          // The icon duplicates the visible text as its contentDescription, so screen readers
          // announce "Edit Banner" for both the icon and the label.
          Icon(imageVector = Icons.Default.CameraAlt, contentDescription = "Edit Banner", modifier = Modifier.size(13.dp), tint = FishTokSecondary)
          Spacer(modifier = Modifier.width(4.dp))
          Text(text = "Edit Banner", color = FishTokSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
      },
  ) as @Composable() (() -> Unit)

  /**
   * This is an icon-only control, so its contentDescription is the only label accessibility
   * services get; keep it non-null.
   */
  internal val `lambda$-208699281`: @Composable() (() -> Unit) = composableLambdaInstance(
      -208699281,
      false,
      @Composable fun() {
        Icon(imageVector = Icons.Default.Settings, contentDescription = "Settings", modifier = Modifier.size(17.dp), tint = FishTokSecondary)
      },
  ) as @Composable() (() -> Unit)

  internal val `lambda$696188996`: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(
          696188996,
          false,
          @Composable fun RowScope.() {
            // The description is null because the Log Out text beside it already labels the
            // button; giving both would make it be read twice.
            Icon(imageVector = Icons.Default.Logout, contentDescription = null, modifier = Modifier.size(13.dp), tint = FishTokLike)
            Spacer(modifier = Modifier.width(3.dp))
            Text(text = "Log Out", color = FishTokLike, fontSize = 11.sp, fontWeight = FontWeight.Bold)
          },
      ) as @Composable() (RowScope.() -> Unit)

  internal val `lambda$-1513940158`: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(
          -1513940158,
          false,
          @Composable fun RowScope.() {
            // The description is null because the Edit Profile text in the same row labels it.
            Icon(imageVector = Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(13.dp))
            Spacer(modifier = Modifier.width(3.dp))
            Text(text = "Edit Profile", fontSize = 11.sp, fontWeight = FontWeight.Bold)
          },
      ) as @Composable() (RowScope.() -> Unit)

  internal val `lambda$254862101`: @Composable() (RowScope.() -> Unit) =
      composableLambdaInstance(
          254862101,
          false,
          @Composable fun RowScope.() {
            Text(text = "Close")
          },
      ) as @Composable() (RowScope.() -> Unit)
}
