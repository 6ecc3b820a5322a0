/*
 * Shows a fixed data privacy row whose title and subtitle come from string resources and whose tap
 * only calls onNavigateToDataPrivacy.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnovo.postspeak.R

@Composable
internal fun SettingsScreenDataPrivacyCard(onNavigateToDataPrivacy: () -> Unit) {
    SettingsNavigationCard(
        icon = Icons.Default.Security,
        title = stringResource(R.string.settings_data_privacy),
        subtitle = stringResource(R.string.settings_data_privacy_sub),
        onClick = onNavigateToDataPrivacy
    )
}
