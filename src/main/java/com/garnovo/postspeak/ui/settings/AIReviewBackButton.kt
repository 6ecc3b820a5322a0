/*
 * Renders a back-arrow icon button that calls the onBack callback given at construction. The icon
 * has no content description, so accessibility services get no label for it.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AIReviewBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
