/*
 * Draws an 18 dp waveform icon, tinted by the caller, used as a re-speak marker.
 */
package com.garnovo.postspeak.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun NoticeReSpeakIcon(tintColor: Color) {
    // The contentDescription gives screen readers a label, since the icon has no text.
    Icon(
        imageVector = Icons.Default.GraphicEq,
        contentDescription = "Re-speak",
        modifier = Modifier.size(18.dp),
        tint = tintColor
    )
}
