/*
 * Lists the main navigation tabs. Each tab pairs a string resource id for its title with a
 * Material icon vector, so a caller can read both from one entry.
 */
package com.garnovo.postspeak.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import com.garnovo.postspeak.R

/**
 * titleRes holds an R.string id rather than text, so it must be resolved through resources before
 * display. Declaration order fixes each entry's ordinal.
 */
enum class MainTab(val titleRes: Int, val icon: ImageVector) {
    HOME(R.string.tab_home, Icons.Default.Home),
    TOPICS(R.string.tab_topics, Icons.AutoMirrored.Filled.MenuBook),
    HISTORY(R.string.tab_history, Icons.Default.AccessTime),
    SETTINGS(R.string.tab_settings, Icons.Default.Settings)
}
