/*
 * Draws a small rounded pill that shows a topic's mode as an icon and a label. ModeBadge maps the
 * mode string to a private ModeBadgeConfig holding the label, icon and two colours, then lays
 * these out in a Row, using the text colour as the icon tint.
 */
package com.garnovo.postspeak.ui.topics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private data class ModeBadgeConfig(
    val label: String,
    val icon: ImageVector,
    val textColor: Color,
    val bgColor: Color
)

/** The badge of a topic's mode: reinforce, expand or stretch, each in its own colour. */
@Composable
internal fun ModeBadge(mode: String) {
    /**
     * Matching is exact and case-sensitive, so any other value, such as "Reinforce" or "expand",
     * gets the Expand badge, which matches the default mode of StarterTopic and TopicItemData.
     */
    val config = when (mode) {
        "reinforce" -> ModeBadgeConfig("Reinforce", Icons.Default.Repeat, Color(0xFF047857), Color(0x1A10B981))
        "stretch" -> ModeBadgeConfig("Stretch", Icons.Default.TrendingUp, Color(0xFF7E22CE), Color(0x1A9333EA))
        else -> ModeBadgeConfig("Expand", Icons.Default.Explore, Color(0xFF1D4ED8), Color(0x1A2563EB))
    }
    Row(
        modifier = Modifier.background(config.bgColor, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(config.icon, null, tint = config.textColor, modifier = Modifier.size(14.dp))
        // The leading space is the only gap between icon and label, because the Row sets no
        // spacing.
        Text(" ${config.label}", color = config.textColor, fontSize = 11.sp)
    }
}
