/*
 * Draws a 22dp brand-blue icon for a play button. It shows Pause while playing, because a tap
 * would then pause, and PlayArrow otherwise. The content description switches along with the icon,
 * so accessibility services announce the same action the icon shows.
 */
package com.garnovo.postspeak.ui.history

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnovo.postspeak.ui.theme.brandBlue

class PlayPauseIcon(
    private val isPlaying: Boolean,
) {
  @Composable
  fun Content() {
    val icon        = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow
    val contentDesc = if (isPlaying) "Pause" else "Play"

    Icon(
      imageVector = icon,
      contentDescription = contentDesc,
      modifier = Modifier.size(22.dp),
      tint  = brandBlue
    )
  }
}
