/*
 * Shows the AI review settings with a credits balance and a redeem-code dialog. Stored provider
 * settings flow in from the view model, and the URL, key and model fields are edited in local
 * state. Auth state selects how the balance is fetched. The results go to
 * AIReviewSettingsScreenContent, and the dialog is drawn only while showRedeemDialog is true.
 */
package com.garnovo.postspeak.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.ai.OfficialLanguageAIService
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AIReviewSettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onRequestUnlockPro: () -> Unit
) {
    // The system back gesture calls the same onBack as the toolbar arrow, so both exits behave
    // alike.
    BackHandler(onBack = onBack)
    val useCustomProvider by viewModel.useCustomProvider.collectAsStateWithLifecycle()
    val customApiUrl by viewModel.customApiUrl.collectAsStateWithLifecycle()
    val customApiKey by viewModel.customApiKey.collectAsStateWithLifecycle()
    val customModelName by viewModel.customModelName.collectAsStateWithLifecycle()
    val workerServerRegion by viewModel.workerServerRegion.collectAsStateWithLifecycle()

    // Keying remember on the stored value reseeds the edit buffer whenever the flow emits
    // something new. Any unsaved typing in that field is then replaced.
    var localApiUrl by remember(customApiUrl) { mutableStateOf(customApiUrl) }
    var localApiKey by remember(customApiKey) { mutableStateOf(customApiKey) }
    var localModelName by remember(customModelName) { mutableStateOf(customModelName) }

    val context = viewModel.context
    val authManager = remember { MainlandAuthManager.getInstance(context) }
    val currentUser by authManager.currentUser.collectAsStateWithLifecycle()
    val isLifetimeUnlocked by authManager.isLifetimeUnlocked.collectAsStateWithLifecycle()
    var showRedeemDialog by remember { mutableStateOf(false) }

    // This value is shown until the first fetch succeeds. A failed guest fetch keeps whatever was
    // shown before.
    var creditsBalance by remember { mutableIntStateOf(20) }
    var isCheckingCredits by remember { mutableStateOf(false) }
    val settingsManager = remember { SettingsManager(context) }
    // This is read again on every recomposition, so a changed base URL reaches the remember key
    // below.
    val workerBaseURL = settingsManager.currentWorkerBaseURL
    // Only the base URL and the current user rebuild the service. A new login therefore gets a
    // fresh auth token, but a change to the worker token or installation id alone keeps the old
    // instance.
    val aiService = remember(workerBaseURL, currentUser) {
        OfficialLanguageAIService(
            settingsManager.currentWorkerBaseURL,
            settingsManager.workerToken,
            settingsManager.installationId,
            authManager.getAuthToken()
        )
    }

    // Signed-in users take their balance from the refreshed profile; guests ask the service.
    LaunchedEffect(currentUser, isLifetimeUnlocked, showRedeemDialog) {
        // showRedeemDialog is an effect key, so opening or closing the redeem dialog re-runs this
        // fetch and picks up a redeemed balance. A key change cancels the running pass and
        // restarts it from here.
        isCheckingCredits = true
        if (currentUser == null) {
            // A guest fetch that fails leaves creditsBalance unchanged.
            aiService.fetchServiceCredits().onSuccess { balance ->
                creditsBalance = balance
            }
        } else {
            authManager.refreshUserProfile().onSuccess { user ->
                creditsBalance = user.creditsBalance
            }.onFailure {
                // If the refresh fails, the cached user's balance is used, or 0 when no user is
                // cached.
                creditsBalance = currentUser?.creditsBalance ?: 0
            }
        }
        isCheckingCredits = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = backgroundSoftBlue
                )
            )
        },
        containerColor = backgroundSoftBlue
    ) { padding ->
        AIReviewSettingsScreenContent(
            model = viewModel,
            padding = padding,
            useCustomProvider = useCustomProvider,
            workerServerRegion = workerServerRegion,
            isLifetimeUnlocked = isLifetimeUnlocked,
            onRequestUnlockPro = onRequestUnlockPro,
            localApiUrl = localApiUrl,
            onLocalApiUrlChange = { localApiUrl = it },
            localApiKey = localApiKey,
            onLocalApiKeyChange = { localApiKey = it },
            localModelName = localModelName,
            onLocalModelNameChange = { localModelName = it },
            isCheckingCredits = isCheckingCredits,
            creditsBalance = creditsBalance,
            showRedeemDialog = showRedeemDialog,
            onShowRedeemDialogChange = { showRedeemDialog = it }
        )
    }

    // The dialog is placed after the Scaffold so it draws above the content. Dismissing it sets
    // the flag to false, which also triggers the credits refresh above.
    if (showRedeemDialog) {
        RedeemCardDialog(
            authManager,
            "兑换码兑换",
            "输入兑换码换取点数，支持充值官方服务点数或解锁永久会员权益。",
            "立即兑换",
            { showRedeemDialog = false }
        )
    }
}
