/*
 * Draws a tab's icon, using the label text as its accessibility content description.
 */
package com.garnovo.postspeak.ui.navigation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MainTabIconContent(
    tab: MainTab,
    labelText: String
) {
    Icon(
        imageVector = tab.icon,
        contentDescription = labelText
    )
}
