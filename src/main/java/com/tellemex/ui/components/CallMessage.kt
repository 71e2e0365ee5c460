/*
 * Renders a chat message body, turning a missed-call marker into an icon row with the call kind
 * and detail, and showing other text plainly. CallOrTextMessage picks its layout by whether
 * missedCallParts returns null.
 */
package com.tellemex.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun missedCallParts(text: String): Pair<String, String>? {
    // matchEntire means a marker inside other text is ignored; the detail is 1 to 100 characters
    // without ']' or line breaks, so "[[MISSED_CALL:video:2 min ago]]" yields ("video", "2 min
    // ago").
    val match = Regex("""\[\[MISSED_CALL:(voice|video):([^\]\r\n]{1,100})\]\]""").matchEntire(text) ?: return null
    return match.groupValues[1] to match.groupValues[2]
}

@Composable
fun CallOrTextMessage(text: String, color: Color) {
    val call = missedCallParts(text)
    if (call == null) {
        // Only the exact text "[Voice note]" is swapped for a fixed notice.
        Text(if (text == "[Voice note]") "Voice note: recording unavailable" else text, color = color)
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.CallEnd,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = Color(0xFFFF8B97)
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The first value is always voice or video, giving "Missed voice call" or "Missed
                // video call".
                Text("Missed ${call.first} call", color = Color(0xFFFF8B97))
                Text(call.second, color = color, fontSize = 12.sp)
            }
        }
    }
}
