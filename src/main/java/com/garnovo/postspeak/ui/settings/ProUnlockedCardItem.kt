/*
 * Wraps the custom provider settings in a full-width rounded card for a lazy list. The card is
 * outlined in half-transparent brand blue while useCustomProvider is true, and in the plain stroke
 * color otherwise. The constructor takes the pro flag, the unlock callback, the view model and the
 * URL, key and model input states. invoke passes all of them unchanged to ProUnlockedCardContent,
 * which draws the body.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovo.postspeak.ui.theme.BrandBlue
import com.garnovo.postspeak.ui.theme.CardBackground
import com.garnovo.postspeak.ui.theme.CardStroke

internal class ProUnlockedCardItem(
    private val useCustomProvider: State<Boolean>,
    private val isProUnlocked: Boolean,
    private val viewModel: SettingsViewModel,
    private val onRequestUnlockPro: () -> Unit,
    private val inputUrl: MutableState<String>,
    private val inputKey: MutableState<String>,
    private val inputModel: MutableState<String>
) {
    /**
     * The LazyItemScope receiver is not used in the body, but it limits calls to a lazy list item
     * scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val colors = CardDefaults.cardColors(containerColor = CardBackground)
        val shape = RoundedCornerShape(14.dp)
        val elevation = CardDefaults.cardElevation(
            defaultElevation = 1.dp
        )
        // The border modifier draws the outline with the card's 14 dp corners, and the Card's own
        // border stays null. This card tests the opposite condition from CustomProviderCardItem.
        // If both cards are given the same useCustomProvider state, exactly one of them is
        // outlined in blue at any time.
        Card(
            // Highlighted while the custom provider is selected
            modifier = Modifier.fillMaxWidth().border(
                width = 1.dp,
                color = if (useCustomProvider.value) BrandBlue.copy(alpha = 0.5f) else CardStroke,
                shape = RoundedCornerShape(14.dp)
            ),
            shape = shape,
            colors = colors,
            elevation = elevation,
            border = null,
            content = {
                ProUnlockedCardContent(
                    isProUnlocked,
                    viewModel,
                    onRequestUnlockPro,
                    inputUrl,
                    inputKey,
                    inputModel,
                    useCustomProvider
                )
            }
        )
    }
}
