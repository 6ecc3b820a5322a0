package com.garnovo.postspeak.ui.topics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so this class is visible only within this file.
 */
private data class ModeBadgeConfig(
    val label: String,
    val icon: ImageVector,
    val textColor: Color,
    val bgColor: Color
)
