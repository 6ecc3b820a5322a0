/*
 * Builds the settings row that names the active review provider and opens the review settings when
 * tapped, picking the subtitle from the two state values and passing it to SettingsNavigationCard.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.garnovo.postspeak.R

@Composable
internal fun SettingsScreenAiReviewCard(
    onNavigateToAIReview: () -> Unit,
    useCustomProvider: State<Boolean>,
    workerServerRegion: State<String>
) {
    // The custom-provider flag is checked first, so the BYOK label shows even when the region is
    // "asia"; only the exact value "asia" selects the Asia label and any other region gets the
    // global one.
    val providerName = if (useCustomProvider.value) {
        stringResource(R.string.settings_provider_byok)
    } else if (workerServerRegion.value == "asia") {
        stringResource(R.string.settings_provider_official_asia)
    } else {
        stringResource(R.string.settings_provider_official_global)
    }
    SettingsNavigationCard(
        icon = Icons.Default.SmartToy,
        title = stringResource(R.string.settings_review_provider),
        subtitle = providerName,
        onClick = onNavigateToAIReview
    )
}
