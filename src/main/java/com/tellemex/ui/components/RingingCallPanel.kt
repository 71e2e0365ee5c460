package com.tellemex.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 振铃通话面板的取消按钮行内容 */
val RingingCallPanelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Hang up",
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("Cancel call")
}
