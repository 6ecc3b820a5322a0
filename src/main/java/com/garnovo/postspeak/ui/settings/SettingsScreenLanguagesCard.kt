/*
 * Shows the languages row with the target and native names joined by a middle dot, so "Spanish"
 * and "English" read "Spanish · English", and forwards taps to onNavigateToLanguages.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnovo.postspeak.R

@Composable
internal fun SettingsScreenLanguagesCard(targetName: String, nativeName: String, onNavigateToLanguages: () -> Unit) {
    SettingsNavigationCard(
        icon = Icons.Default.Language,
        title = stringResource(R.string.settings_languages),
        subtitle = "$targetName · $nativeName",
        onClick = onNavigateToLanguages
    )
}
