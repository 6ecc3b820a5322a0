/*
 * Shared building blocks for the settings screens: a bordered card shell, the language rows, an
 * update-check helper with its status text, and pieces of the AI review screen. The update helper
 * and the status content share three MutableStates owned by the caller. The helper writes the
 * result into them, and the content reads them during composition. The custom-provider card keeps
 * its URL, key and model fields in caller-owned states, and its connection test runs a one-off
 * review against the typed values. CallerState lets a screen that holds plain values and callbacks
 * feed the State-based AI review content.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.BuildConfig
import com.garnovo.postspeak.R
import com.garnovo.postspeak.service.AppUpdateManager
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.UpdateInfo
import com.garnovo.postspeak.service.ai.CustomLanguageAIService
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.noticeGreen
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Card with a 1dp stroke and light elevation. The border uses the same 14dp rounded shape as the
 * card, so the outline follows the corners.
 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // Every GlassCard pads its content by 18dp on all sides.
        Box(Modifier.padding(18.dp)) { content() }
    }
}

/**
 * Settings row for the target language, showing the current name as its subtitle.
 */
@Composable
internal fun TargetLanguageItem(name: String, onClick: () -> Unit) {
    SettingsNavigationCard(Icons.Default.Translate, stringResource(R.string.lang_pref_target), name, onClick)
}

/**
 * Same row layout as the target language, with its own icon and label.
 */
@Composable
internal fun NativeLanguageItem(name: String, onClick: () -> Unit) {
    SettingsNavigationCard(Icons.Default.Language, stringResource(R.string.lang_pref_native), name, onClick)
}

/**
 * Returned as a RowScope lambda so it can be passed straight into a Button's content slot.
 */
internal fun logoutButtonContent(): @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.dialog_logout), color = noticeRed)
}

/**
 * Writes the outcome into the caller's states. A null update counts as success with the fixed
 * up-to-date message. A non-null update is stored and leaves the message untouched. A failure
 * stores a message carrying the exception text.
 */
internal suspend fun checkForUpdate(
    appUpdateManager: AppUpdateManager,
    isCheckingUpdate: MutableState<Boolean>,
    updateInfoState: MutableState<UpdateInfo?>,
    updateStatusMessage: MutableState<String?>,
) {
    appUpdateManager.checkForUpdates()
        .onSuccess { update ->
            updateInfoState.value = update
            if (update == null) updateStatusMessage.value = "已是最新版本"
        }
        .onFailure { e -> updateStatusMessage.value = "检查更新失败: ${e.message}" }
    // Cleared after either outcome, so the status text stops showing the checking string.
    isCheckingUpdate.value = false
}

/**
 * States are read inside the lambda, so the text recomposes when the update check changes them.
 */
internal fun updateStatusContent(
    updateStatusMessage: MutableState<String?>,
    isCheckingUpdate: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(18.dp)) {
        Text(stringResource(R.string.settings_check_update), color = textPrimary, fontWeight = FontWeight.SemiBold)
        Text(
            when {
                // Priority: while checking, the checking string. Otherwise the stored message,
                // falling back to the installed version name when there is none.
                isCheckingUpdate.value -> stringResource(R.string.settings_checking_update)
                else -> updateStatusMessage.value ?: stringResource(R.string.settings_current_version, BuildConfig.VERSION_NAME)
            },
            color = textSecondary,
            fontSize = 13.sp
        )
    }
}

@Composable
internal fun aiReviewRedeemButtonLabel() {
    Text(stringResource(R.string.ai_review_get_credits))
}

/**
 * Calls what AsiaLabel returns for the flag, composing it in place.
 */
@Composable
internal fun asiaRegionOptionContent(isAsia: Boolean) = AsiaLabel(isAsia)()

/**
 * Calls what GlobalLabel returns for the flag, composing it in place.
 */
@Composable
internal fun globalRegionOptionContent(isGlobal: Boolean) = GlobalLabel(isGlobal)()

/**
 * Unwraps the states into plain values for AIReviewCardContent, except showRedeemDialog, which is
 * passed as a state so the card can change it. The reads happen during composition, so changes
 * recompose the card.
 */
@Composable
internal fun ColumnScope.CustomProviderCardContent(
    viewModel: SettingsViewModel,
    useCustomProvider: State<Boolean>,
    isLoadingCredits: MutableState<Boolean>,
    serviceCreditsRemaining: MutableIntState,
    showRedeemDialog: MutableState<Boolean>,
    workerServerRegion: State<String>,
) = AIReviewCardContent(
    viewModel,
    useCustomProvider.value,
    isLoadingCredits.value,
    serviceCreditsRemaining.intValue,
    showRedeemDialog,
    workerServerRegion.value
)

/**
 * The custom provider: chosen only with the lifetime unlock; until then it asks for the unlock.
 */
@Composable
internal fun ColumnScope.ProUnlockedCardContent(
    isProUnlocked: Boolean,
    viewModel: SettingsViewModel,
    onRequestUnlockPro: () -> Unit,
    inputUrl: MutableState<String>,
    inputKey: MutableState<String>,
    inputModel: MutableState<String>,
    useCustomProvider: State<Boolean>,
) {
    // Scope for the connection test. The test is cancelled if this content leaves composition.
    val scope = rememberCoroutineScope()
    // Local to this card, and null until the first test.
    var testMessage by remember { mutableStateOf<String?>(null) }
    // Shared by the row and the radio button. Without the unlock, choosing asks for it instead of
    // selecting the provider.
    val choose = { if (isProUnlocked) viewModel.setUseCustomProvider(true) else onRequestUnlockPro() }
    // Resolved during composition, since it is needed inside the coroutine and for the equality
    // check that colours the result.
    val successText = stringResource(R.string.ai_review_test_success)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = choose), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = useCustomProvider.value, onClick = choose)
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.ai_review_byok), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.ai_review_byok_desc), color = textSecondary, fontSize = 12.sp)
            }
        }
        // Three cases: locked shows the hint and unlock button, unlocked and selected shows the
        // fields, unlocked and not selected shows only the radio row.
        if (!isProUnlocked) {
            Text(stringResource(R.string.settings_google_play_pro_hint), color = textSecondary, fontSize = 13.sp)
            Button(onClick = onRequestUnlockPro, colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) {
                Text(stringResource(R.string.settings_google_play_pro))
            }
        } else if (useCustomProvider.value) {
            // Typing writes straight into the caller's states. Nothing is persisted until Save is
            // pressed.
            OutlinedTextField(inputUrl.value, { inputUrl.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ai_review_api_url)) })
            OutlinedTextField(inputKey.value, { inputKey.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ai_review_api_key)) })
            OutlinedTextField(inputModel.value, { inputModel.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ai_review_model_name)) })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.updateCustomProvider(inputUrl.value, inputKey.value, inputModel.value) }) {
                    Text(stringResource(R.string.ai_review_save_settings))
                }
                // Read here because stringResource is composable and cannot be called from the
                // click handler.
                val testingText = stringResource(R.string.ai_review_testing)
                // The test uses the trimmed field values and a fresh SettingsManager, not any
                // saved provider. It sends a one-word review, and the text becomes successText on
                // success or the failure's message, falling back to its toString.
                OutlinedButton(onClick = {
                    testMessage = testingText
                    scope.launch {
                        val settings = SettingsManager(viewModel.context)
                        val service = CustomLanguageAIService(viewModel.context, inputUrl.value.trim(), inputKey.value.trim(), inputModel.value.trim())
                        testMessage = service.review("Hello.", settings.targetLanguage, settings.nativeLanguage)
                            .fold({ successText }, { it.message ?: it.toString() })
                    }
                }) { Text(stringResource(R.string.ai_review_test_connection)) }
            }
            // Green only when the text equals successText exactly. The testing text and error text
            // stay grey.
            testMessage?.let { Text(it, color = if (it == successText) noticeGreen else textSecondary, fontSize = 12.sp) }
        }
    }
}

/**
 * Page title and description at the top of the AI review settings.
 */
@Composable
internal fun AIReviewSettingsHeader() {
    Column {
        Text(stringResource(R.string.ai_review_title), color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.ai_review_desc), color = textSecondary, fontSize = 14.sp)
    }
}

/**
 * Credits explanation with bottom padding so it clears the end of the list.
 */
@Composable
internal fun AIReviewSettingsFooter() {
    Text(stringResource(R.string.ai_review_credits_desc), color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 24.dp))
}

/**
 * Builds the item from these arguments and invokes it with the LazyItemScope as receiver.
 */
@Composable
internal fun LazyItemScope.AIReviewCreditsSection(
    useCustomProvider: State<Boolean>,
    viewModel: SettingsViewModel,
    isLoadingCredits: MutableState<Boolean>,
    serviceCreditsRemaining: MutableIntState,
    showRedeemDialog: MutableState<Boolean>,
    workerServerRegion: State<String>,
) = with(CustomProviderCardItem(useCustomProvider, viewModel, isLoadingCredits, serviceCreditsRemaining, showRedeemDialog, workerServerRegion)) {
    invoke()
}

/**
 * Same pattern as the credits section, for the custom-provider item.
 */
@Composable
internal fun LazyItemScope.AIReviewCustomProviderSection(
    useCustomProvider: State<Boolean>,
    isProUnlocked: Boolean,
    viewModel: SettingsViewModel,
    onRequestUnlockPro: () -> Unit,
    inputUrl: MutableState<String>,
    inputKey: MutableState<String>,
    inputModel: MutableState<String>,
) = with(ProUnlockedCardItem(useCustomProvider, isProUnlocked, viewModel, onRequestUnlockPro, inputUrl, inputKey, inputModel)) {
    invoke()
}

/** A state whose value is the caller's and whose writes go to the caller's callback. */
private class CallerState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reads always return the value given at construction. Writes only forward to onChange, so a
     * new value appears only after the caller recomposes with it. With an empty callback, writes
     * are dropped.
     */
    override var value: T
        get() = current
        set(newValue) = onChange(newValue)
    /**
     * Destructuring yields the value and the forwarding setter, matching the MutableState
     * contract.
     */
    override fun component1() = current
    override fun component2() = onChange
}

/**
 * Adapts a screen that holds plain values and callbacks into the State-based
 * AIReviewSettingsContent. New CallerState wrappers are built on every recomposition.
 */
@Composable
internal fun AIReviewSettingsScreenContent(
    model: SettingsViewModel,
    padding: PaddingValues,
    useCustomProvider: Boolean,
    workerServerRegion: String,
    isLifetimeUnlocked: Boolean,
    onRequestUnlockPro: () -> Unit,
    localApiUrl: String,
    onLocalApiUrlChange: (String) -> Unit,
    localApiKey: String,
    onLocalApiKeyChange: (String) -> Unit,
    localModelName: String,
    onLocalModelNameChange: (String) -> Unit,
    isCheckingCredits: Boolean,
    creditsBalance: Int,
    showRedeemDialog: Boolean,
    onShowRedeemDialogChange: (Boolean) -> Unit,
) {
    // A real remembered state that is overwritten with creditsBalance on each composition. If the
    // content writes 3 while the caller passes 5, 3 shows until this function recomposes and it
    // returns to 5.
    val credits = remember { mutableIntStateOf(creditsBalance) }.apply { intValue = creditsBalance }
    // Read-only flags get empty callbacks, so writes to them are ignored. The field and dialog
    // states forward to the caller. The returned content is then invoked with the scaffold
    // padding.
    AIReviewSettingsContent(
        useCustomProvider = CallerState(useCustomProvider) {},
        viewModel = model,
        workerServerRegion = CallerState(workerServerRegion) {},
        isProUnlocked = isLifetimeUnlocked,
        onRequestUnlockPro = onRequestUnlockPro,
        inputUrl = CallerState(localApiUrl, onLocalApiUrlChange),
        inputKey = CallerState(localApiKey, onLocalApiKeyChange),
        inputModel = CallerState(localModelName, onLocalModelNameChange),
        isLoadingCredits = CallerState(isCheckingCredits) {},
        serviceCreditsRemaining = credits,
        showRedeemDialog = CallerState(showRedeemDialog, onShowRedeemDialogChange)
    )(padding)
}
