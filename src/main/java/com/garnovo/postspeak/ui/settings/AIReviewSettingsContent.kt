/*
 * Lays out the AI review settings screen as one scrolling list that takes the surrounding screen's
 * inner padding. The class is itself a composable function of PaddingValues, so its constructor
 * holds the state the list needs. Each section is handed the same state holders and the view
 * model, so a value one section writes through a holder is read by any other section given it. The
 * list shows four items in a fixed order: header, credits, custom provider and footer.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

/**
 * Because it implements the composable function type, an instance can be passed wherever a content
 * lambda taking PaddingValues is expected.
 */
class AIReviewSettingsContent(
    private val useCustomProvider: State<Boolean>,
    private val viewModel: SettingsViewModel,
    private val workerServerRegion: State<String>,
    private val isProUnlocked: Boolean,
    private val onRequestUnlockPro: () -> Unit,
    private val inputUrl: MutableState<String>,
    private val inputKey: MutableState<String>,
    private val inputModel: MutableState<String>,
    private val isLoadingCredits: MutableState<Boolean>,
    private val serviceCreditsRemaining: MutableIntState,
    private val showRedeemDialog: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {
    /**
     * Padding is applied in order: the caller's inner padding, then the keyboard inset, then 20dp
     * on each side, so the list stays clear of both the outer bars and an open keyboard.
     */
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Items are spaced 16dp apart, and each section is its own item, so each is composed only
        // when it scrolls into view.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            // Keyed on the state holders themselves, so the list content is rebuilt only when they are replaced
            content = remember<LazyListScope.() -> Unit>(useCustomProvider, viewModel, workerServerRegion, isProUnlocked, onRequestUnlockPro, inputUrl, inputKey, inputModel) {
                {
                    // The header is always the first row.
                    item {
                        AIReviewSettingsHeader()
                    }
                    // The credits section receives the loading flag, the remaining-credits counter
                    // and the redeem-dialog flag as mutable holders, so it can update them itself
                    // rather than report back through callbacks.
                    item {
                        AIReviewCreditsSection(
                            useCustomProvider = useCustomProvider,
                            viewModel = viewModel,
                            isLoadingCredits = isLoadingCredits,
                            serviceCreditsRemaining = serviceCreditsRemaining,
                            showRedeemDialog = showRedeemDialog,
                            workerServerRegion = workerServerRegion
                        )
                    }
                    // The Pro flag arrives as a plain Boolean, so the section cannot change it; it
                    // can only call the unlock callback. The three input holders carry the text
                    // being edited for URL, key and model.
                    item {
                        AIReviewCustomProviderSection(
                            useCustomProvider = useCustomProvider,
                            isProUnlocked = isProUnlocked,
                            viewModel = viewModel,
                            onRequestUnlockPro = onRequestUnlockPro,
                            inputUrl = inputUrl,
                            inputKey = inputKey,
                            inputModel = inputModel
                        )
                    }
                    // The footer is always the last row.
                    item {
                        AIReviewSettingsFooter()
                    }
                }
            }
        )
    }
}
