/*
 * Wraps the built-in service settings in a full-width rounded card for a lazy list. The card is
 * outlined in half-transparent brand blue while useCustomProvider is false, and in the plain
 * stroke color otherwise. The constructor takes the view model and the credit, redeem-dialog and
 * server-region states. invoke passes all of them unchanged to CustomProviderCardContent, which
 * draws the card body. Because useCustomProvider is read during composition, the outline follows
 * that switch on recomposition.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovo.postspeak.ui.theme.BrandBlue
import com.garnovo.postspeak.ui.theme.CardBackground
import com.garnovo.postspeak.ui.theme.CardStroke

internal class CustomProviderCardItem(
    private val useCustomProvider: State<Boolean>,
    private val viewModel: SettingsViewModel,
    private val isLoadingCredits: MutableState<Boolean>,
    private val serviceCreditsRemaining: MutableIntState,
    private val showRedeemDialog: MutableState<Boolean>,
    private val workerServerRegion: State<String>
) {
    /**
     * The LazyItemScope receiver is not used in the body, but it means this can only be invoked
     * from inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val colors = CardDefaults.cardColors(containerColor = CardBackground)
        val shape = RoundedCornerShape(14.dp)
        val elevation = CardDefaults.cardElevation(
            defaultElevation = 1.dp
        )
        // The outline comes from the border modifier, which uses the same 14 dp corners as the
        // card shape. The Card's own border parameter is null, so only one outline is drawn.
        Card(
            // Highlighted while the built-in service is selected
            modifier = Modifier.fillMaxWidth().border(
                width = 1.dp,
                color = if (!useCustomProvider.value) BrandBlue.copy(alpha = 0.5f) else CardStroke,
                shape = RoundedCornerShape(14.dp)
            ),
            shape = shape,
            colors = colors,
            elevation = elevation,
            border = null,
            content = {
                CustomProviderCardContent(
                    viewModel,
                    useCustomProvider,
                    isLoadingCredits,
                    serviceCreditsRemaining,
                    showRedeemDialog,
                    workerServerRegion
                )
            }
        )
    }
}
