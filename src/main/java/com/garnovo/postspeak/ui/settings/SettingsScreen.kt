/*
 * Renders the settings page as one lazily composed column whose contents depend on the build
 * flavor, plus the dialogs for email login, card redemption, interface language and app updates.
 * SettingsScreen reads preferences from SettingsViewModel flows and account state from the
 * MainlandAuthManager singleton. Each dialog opens when a local boolean or nullable state is
 * flipped, and that state is checked after the list. Network actions run in a coroutine scope tied
 * to the screen and report back by writing into the same local state, which triggers
 * recomposition. SettingsNavigationCard is the shared tappable row for every entry, and
 * RedeemCardDialog is a self-contained dialog that callers can reuse with their own texts.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.BuildConfig
import com.garnovo.postspeak.R
import com.garnovo.postspeak.core.AppConfig
import com.garnovo.postspeak.service.AppUpdateManager
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.UpdateInfo
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.noticeGreen
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import com.garnovo.postspeak.ui.theme.textTertiary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top-level settings composable. Navigation to the language, AI review and data privacy pages goes
 * through the three callbacks. Login, redemption, UI language and update flows are handled in
 * place by dialogs declared after the LazyColumn, so they float over the list instead of scrolling
 * with it.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onNavigateToLanguages: () -> Unit,
    onNavigateToAIReview: () -> Unit,
    onNavigateToDataPrivacy: () -> Unit
) {
    // Each preference flow is collected with lifecycle awareness, so collection pauses while the
    // screen is below the started state and resumes with the latest value.
    val targetLanguage by viewModel.targetLanguage.collectAsStateWithLifecycle()
    val nativeLanguage by viewModel.nativeLanguage.collectAsStateWithLifecycle()
    val workerServerRegion by viewModel.workerServerRegion.collectAsStateWithLifecycle()
    val useCustomProvider by viewModel.useCustomProvider.collectAsStateWithLifecycle()
    val appLanguage by viewModel.appLanguage.collectAsStateWithLifecycle()
    
    // Maps the stored target language code to its display name by taking the first pair in
    // SUPPORTED_LANGUAGES whose code matches. A code that is absent from the list falls back to
    // the fixed label, so an unknown target code shows "English".
    val selectedLng = AppConfig.SUPPORTED_LANGUAGES.find { it.first == targetLanguage }?.second ?: "English"
    // Same lookup for the native language, with its own fixed fallback label when no pair matches.
    val nativeLng = AppConfig.SUPPORTED_LANGUAGES.find { it.first == nativeLanguage }?.second ?: "中文 (简体)"

    // The singleton is looked up once and kept across recompositions, so the user and entitlement
    // flows below are always collected from the same instance.
    val authManager = remember { MainlandAuthManager.getInstance(viewModel.context) }
    val currentUser by authManager.currentUser.collectAsStateWithLifecycle()
    val isLifetimeUnlocked by authManager.isLifetimeUnlocked.collectAsStateWithLifecycle()
    // Held the same way as the auth manager. It is used only by the update check on the update
    // card and by the download in the update dialog.
    val updateManager = remember { AppUpdateManager.getInstance(viewModel.context) }
    
    // These flags are plain local UI state and are lost when SettingsScreen leaves composition, so
    // every dialog starts closed when the user comes back to the screen.
    var showLoginDialog by remember { mutableStateOf(false) }
    var showRedeemDialog by remember { mutableStateOf(false) }
    var showLanguageDialog by remember { mutableStateOf(false) }
    // A non-null value means an update was found and the update dialog is shown. Setting it back
    // to null is the only way that dialog closes.
    var updateInfoState by remember { mutableStateOf<UpdateInfo?>(null) }
    // Blocks a second update check while one is still running. It is read only by the click guard
    // and is not shown in the UI.
    var isCheckingUpdate by remember { mutableStateOf(false) }
    // When set, this message replaces the update card's normal subtitle until the next check
    // clears it.
    var updateCheckError by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from the click handlers below belong to this scope and are cancelled
    // when the screen leaves composition. A pending request then no longer writes back into the
    // state above.
    val scope = rememberCoroutineScope()

    // Runs once each time the screen enters composition. The profile is refreshed only when a
    // stored token exists, so a logged-out user triggers no request here.
    LaunchedEffect(Unit) {
        if (authManager.getAuthToken() != null) {
            authManager.refreshUserProfile()
        }
    }

    // Each item block is composed lazily as it scrolls into view. The 16 dp spacing is applied
    // between every pair of items, including the spacer items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { Spacer(Modifier.height(12.dp)) }
        
        // FLAVOR is a build-time constant, so a given build always takes one branch. The
        // "mainland" flavor gets the live account card, the redeem button and later the update
        // entry. Every other flavor gets only the static local-account card.
        if (BuildConfig.FLAVOR == "mainland") {
            item {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column {
                        // Login / Profile card
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The weight gives the text column all the width left after the login
                            // button is measured, so long status text wraps instead of pushing the
                            // button off the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = stringResource(R.string.settings_account_center),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = textPrimary
                                )
                                Spacer(Modifier.height(4.dp))
                                // The status line switches on whether currentUser is set. A user
                                // with a null email is shown with an empty string in the formatted
                                // text.
                                Text(
                                    text = if (currentUser != null) {
                                        stringResource(
                                            R.string.settings_account_status_logged_in,
                                            currentUser?.email ?: ""
                                        )
                                    } else {
                                        stringResource(R.string.settings_account_status_logged_out)
                                    },
                                    fontSize = 12.sp,
                                    color = textSecondary
                                )
                            }
                            // The same dialog opens in both states. Its content checks currentUser
                            // again to choose between the logout view and the email login form.
                            TextButton(
                                onClick = { showLoginDialog = true },
                                colors = ButtonDefaults.textButtonColors(contentColor = brandBlue)
                            ) {
                                Text(
                                    text = if (currentUser != null) {
                                        stringResource(R.string.dialog_user_account)
                                    } else {
                                        stringResource(R.string.dialog_email_login)
                                    }
                                )
                            }
                        }
                        
                        // Entitlement / Lifetime Card
                        if (isLifetimeUnlocked) {
                            // The divider and lifetime row appear only while the entitlement flow
                            // reports an unlock, which separates the badge from the login row
                            // above.
                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = cardStroke.copy(alpha = 0.3f)
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = stringResource(R.string.settings_lifetime_unlocked),
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = brandBlue
                                    )
                                }
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(brandBlue.copy(alpha = 0.1f))
                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                ) {
                                    Text(
                                        text = stringResource(R.string.settings_lifetime_active),
                                        fontSize = 11.sp,
                                        color = brandBlue,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The redeem entry is its own list item, added only while the lifetime entitlement is
            // locked, so it disappears as soon as isLifetimeUnlocked turns true.
            if (!isLifetimeUnlocked) {
                item {
                    // The button is also hidden while the redeem dialog is open. The item stays in
                    // the list with no content until the dialog is dismissed.
                    if (!showRedeemDialog) {
                        Button(
                            onClick = { showRedeemDialog = true },
                            modifier = Modifier.fillMaxWidth().height(44.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandBlue)
                        ) {
                            Text(text = stringResource(R.string.dialog_redeem_button))
                        }
                    }
                }
            }
        } else {
            // Non-mainland flavors show a fixed message with no login action, so currentUser and
            // isLifetimeUnlocked have no visible effect on this card.
            item {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.settings_account_center),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = textPrimary
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "Your account is ready locally on this device.",
                            fontSize = 12.sp,
                            color = textSecondary
                        )
                    }
                }
            }
        }

        item {
            Text(
                text = stringResource(R.string.settings_pref_title),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = textSecondary
            )
        }

        // App language
        item {
            // The subtitle maps the stored app language code: "zh-Hans" and "en" get their own
            // labels, while "system" and any unrecognised value both show the system default
            // label.
            SettingsNavigationCard(
                icon = Icons.Default.Language,
                title = stringResource(R.string.settings_lang_ui_label),
                subtitle = when (appLanguage) {
                    "zh-Hans" -> stringResource(R.string.settings_lang_zh_hans)
                    "en"      -> stringResource(R.string.settings_lang_en)
                    else      -> stringResource(R.string.settings_lang_system_default)
                },
                onClick = { showLanguageDialog = true }
            )
        }

        item {
            // Title and subtitle are format strings filled with the display names resolved at the
            // top of the screen, not with the raw codes.
            SettingsNavigationCard(
                icon = Icons.Default.Language,
                title = stringResource(R.string.settings_lang_target_explanation, selectedLng),
                subtitle = stringResource(R.string.settings_lang_system_language, nativeLng),
                onClick = onNavigateToLanguages
            )
        }

        item {
            // Without a custom provider, the subtitle joins the default label and the region with
            // a middle dot. For example, a region value of "eu" gives "<default label> · eu".
            SettingsNavigationCard(
                icon = Icons.Default.Language,
                title = stringResource(R.string.settings_language_hub_tone),
                subtitle = if (useCustomProvider) {
                    stringResource(R.string.settings_pref_custom_byok)
                } else {
                    "${stringResource(R.string.settings_pref_system_default)} · $workerServerRegion"
                },
                onClick = onNavigateToAIReview
            )
        }

        item {
            SettingsNavigationCard(
                icon = Icons.Default.Language,
                title = stringResource(R.string.settings_language_title),
                subtitle = stringResource(R.string.settings_language_subtitle),
                onClick = onNavigateToDataPrivacy
            )
        }

        // A second flavor check adds the update entry. The extra spacer item adds 4 dp on top of
        // the list's 16 dp spacing to set the update card apart.
        if (BuildConfig.FLAVOR == "mainland") {
            item { Spacer(Modifier.height(4.dp)) }
            item {
                // A tap while a check is in flight is ignored. Otherwise the previous result and
                // error are cleared before the flag is raised, so a new success can reopen the
                // dialog and a new failure replaces the old subtitle.
                SettingsNavigationCard(
                    icon = Icons.Default.SystemUpdate,
                    title = stringResource(R.string.settings_check_update),
                    subtitle = updateCheckError
                        ?: stringResource(R.string.settings_update_subtitle),
                    onClick = {
                        if (isCheckingUpdate) return@SettingsNavigationCard
                        updateInfoState = null
                        updateCheckError = null
                        isCheckingUpdate = true
                        
                        scope.launch {
                            // Whichever branch runs first lowers isCheckingUpdate, so the card
                            // becomes tappable again. A failure is shown with a fixed prefix, and
                            // an exception with no message renders as "null" in the template.
                            updateManager.checkForUpdates()
                                .onSuccess { update ->
                                    isCheckingUpdate = false
                                    // The dialog is gated on this value being non-null, so a null
                                    // result leaves the dialog closed and the card returns to its
                                    // normal subtitle.
                                    updateInfoState = update
                                }
                                .onFailure { e ->
                                    isCheckingUpdate = false
                                    updateCheckError = "检查更新失败: ${e.message}"
                                }
                        }
                    }
                )
            }
        }

        item {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = stringResource(R.string.settings_about_title),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        color = textPrimary
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            text = stringResource(R.string.settings_about_copyright),
                            fontSize = 12.sp,
                            color = textSecondary
                        )
                        Text(
                            text = stringResource(R.string.settings_about_lifetime_version),
                            fontSize = 11.sp,
                            color = textTertiary
                        )
                    }
                }
            }
        }

        item {
            Text(
                text = stringResource(R.string.settings_about_system_bridge),
                fontSize = 11.sp,
                color = textTertiary
            )
        }

        // The trailing spacer keeps the last text clear of the bottom edge when the list is
        // scrolled to its end.
        item { Spacer(Modifier.height(24.dp)) }
    }

    // The login form state is remembered inside this branch, so it lives only while the dialog is
    // shown. Closing the dialog discards the typed code, the messages and the countdown. Reopening
    // it prefills the email from the current user again.
    if (showLoginDialog) {
        var email by remember { mutableStateOf(currentUser?.email ?: "") }
        var verificationCode by remember { mutableStateOf("") }
        var isSendingCode by remember { mutableStateOf(false) }
        var isLoggingIn by remember { mutableStateOf(false) }
        var countdown by remember { mutableIntStateOf(0) }
        var loginError by remember { mutableStateOf<String?>(null) }
        var loginMessage by remember { mutableStateOf<String?>(null) }

        // Ticks the resend countdown down once per second
        LaunchedEffect(countdown) {
            // The effect is keyed on countdown, so it restarts every time the value changes. Each
            // run waits one second and decrements once, which starts the next run. Starting from
            // 60, it reaches 0 after about 60 seconds and then stops because this guard fails.
            if (countdown > 0) {
                delay(1000L)
                countdown--
            }
        }

        // Tapping outside or pressing back only hides the dialog. A request that is already
        // running continues in the screen scope, but its writes go to state that is no longer
        // displayed.
        AlertDialog(
            onDismissRequest = { showLoginDialog = false },
            confirmButton = {
                if (currentUser != null) {
                    // Logout is launched without waiting for it, and the dialog closes
                    // immediately. The account card updates once currentUser changes in the auth
                    // manager.
                    TextButton(
                        onClick = {
                            scope.launch { authManager.logout() }
                            showLoginDialog = false
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = noticeRed)
                    ) {
                        Text("退出登录")
                    }
                } else {
                    // Both fields must be non-blank before any request is sent. Otherwise a fixed
                    // prompt appears as the error line under the form.
                    TextButton(
                        onClick = {
                            if (email.isBlank() || verificationCode.isBlank()) {
                                loginError = "请输入邮箱和验证码。"
                                return@TextButton
                            }
                            isLoggingIn = true
                            loginError = null
                            scope.launch {
                                // Both inputs are trimmed before verification. Success closes the
                                // dialog and leaves the account card to reflect whatever the auth
                                // manager publishes. Failure re-enables the button and shows the
                                // exception's message.
                                authManager.verifyEmailCode(email.trim(), verificationCode.trim())
                                    .onSuccess {
                                        isLoggingIn = false
                                        showLoginDialog = false
                                    }
                                    .onFailure { e ->
                                        isLoggingIn = false
                                        loginError = e.message
                                    }
                            }
                        },
                        enabled = !isLoggingIn,
                        colors = ButtonDefaults.textButtonColors(contentColor = brandBlue)
                    ) {
                        // The label and the enabled flag both follow isLoggingIn, so a second tap
                        // cannot start a parallel verification.
                        Text(if (isLoggingIn) "登录中..." else "登录")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showLoginDialog = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            title = {
                Text(
                    text = if (currentUser != null) {
                        stringResource(R.string.dialog_user_account)
                    } else {
                        stringResource(R.string.dialog_email_login)
                    }
                )
            },
            text = {
                val user = currentUser
                if (user != null) {
                    // The logged-in view is read-only. It shows the email and, when the
                    // entitlement is unlocked, the lifetime line. Logout is offered in the confirm
                    // slot.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = stringResource(
                                R.string.settings_account_status_logged_in,
                                user.email ?: ""
                            ),
                            fontSize = 14.sp,
                            color = textPrimary
                        )
                        if (isLifetimeUnlocked) {
                            Text(
                                text = stringResource(R.string.settings_lifetime_unlocked),
                                fontSize = 13.sp,
                                color = brandBlue
                            )
                        }
                    }
                } else {
                    // Logged-out form: email field, code field with a send button beside it, then
                    // the error and info lines.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("邮箱") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = verificationCode,
                                onValueChange = { verificationCode = it },
                                label = { Text("验证码") },
                                modifier = Modifier.weight(1f),
                                singleLine = true
                            )
                            Spacer(Modifier.width(8.dp))
                            // Sending requires a non-blank email. Earlier errors and success
                            // messages are cleared first, so only the newest outcome is shown.
                            TextButton(
                                onClick = {
                                    if (email.isBlank()) {
                                        loginError = "请输入邮箱。"
                                        return@TextButton
                                    }
                                    isSendingCode = true
                                    loginError = null
                                    loginMessage = null
                                    scope.launch {
                                        // On success the countdown is set to 60. This starts the
                                        // ticking effect above and keeps the send button disabled
                                        // until the countdown reaches 0. On failure the button is
                                        // re-enabled right away.
                                        authManager.sendEmailCode(email.trim())
                                            .onSuccess {
                                                isSendingCode = false
                                                countdown = 60
                                                loginMessage = "验证码已发送。"
                                            }
                                            .onFailure { e ->
                                                isSendingCode = false
                                                loginError = e.message
                                            }
                                    }
                                },
                                enabled = !isSendingCode && countdown == 0
                            ) {
                                // While counting down, the button shows the remaining seconds, for
                                // example "42s", in place of its label.
                                Text(if (countdown > 0) "${countdown}s" else "发送验证码")
                            }
                        }
                        // The error and info lines are independent and can both appear, with the
                        // error first.
                        loginError?.let { err ->
                            Text(text = err, fontSize = 12.sp, color = noticeRed)
                        }
                        loginMessage?.let { msg ->
                            Text(text = msg, fontSize = 12.sp, color = noticeGreen)
                        }
                    }
                }
            }
        )
    }

    // Redemption is delegated to RedeemCardDialog with the same auth manager. The dialog's own
    // input and result state are dropped when this flag turns false.
    if (showRedeemDialog) {
        RedeemCardDialog(
            mainlandAuth = authManager,
            onDismiss = { showRedeemDialog = false }
        )
    }

    // UI Language Selection Dialog
    if (showLanguageDialog) {
        // These codes are the same values matched in the app language card's subtitle, so a choice
        // made here shows there once the view model's flow emits it.
        val languageOptions = listOf(
            "system"  to stringResource(R.string.settings_lang_system_default),
            "en"      to stringResource(R.string.settings_lang_en),
            "zh-Hans" to stringResource(R.string.settings_lang_zh_hans)
        )
        // There is no confirm button. Picking a row applies the choice and closes the dialog at
        // once, and the close button only dismisses it.
        AlertDialog(
            onDismissRequest = { showLanguageDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showLanguageDialog = false }) {
                    Text(stringResource(R.string.history_detail_close))
                }
            },
            title = {
                Text(stringResource(R.string.settings_lang_ui_label))
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    languageOptions.forEach { (code, label) ->
                        val isSelected = appLanguage == code
                        // The whole row is the click target. It is highlighted when its code
                        // equals the current appLanguage, so exactly one row is tinted whenever
                        // the stored value is one of the three codes.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    viewModel.updateAppLanguage(code)
                                    showLanguageDialog = false
                                },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isSelected) brandBlue.copy(alpha = 0.12f) 
                                    else MaterialTheme.colorScheme.surface
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A null onClick makes the radio button purely visual, so taps
                                // reach the Surface's clickable handler instead.
                                RadioButton(
                                    selected = isSelected,
                                    onClick = null
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(text = label, fontSize = 14.sp, color = textPrimary)
                            }
                        }
                    }
                }
            }
        )
    }

    // Update Dialog Details
    updateInfoState?.let { update ->
        var isDownloading by remember { mutableStateOf(false) }
        // These values and isDownloading are remembered inside the let block. They reset whenever
        // updateInfoState goes null and the dialog leaves composition.
        var downloadProgress by remember { mutableFloatStateOf(0f) }
        var downloadError by remember { mutableStateOf<String?>(null) }
        // For a forced update, outside taps and back presses are ignored and no cancel button is
        // drawn, so this dialog offers no way to close it.
        AlertDialog(
            onDismissRequest = { if (!update.isForceUpdate) updateInfoState = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isDownloading) return@TextButton
                        isDownloading = true
                        downloadError = null
                        scope.launch {
                            // The progress callback writes each reported value into
                            // downloadProgress, which drives the bar below. Success only lowers
                            // the flag and leaves the dialog open. Failure shows a prefixed
                            // message and allows another attempt.
                            updateManager.downloadAndInstall(update) { progress ->
                                downloadProgress = progress
                            }
                                .onSuccess {
                                    isDownloading = false
                                }
                                .onFailure { e ->
                                    isDownloading = false
                                    downloadError = "下载失败: ${e.message}"
                                }
                        }
                    },
                    enabled = !isDownloading,
                    colors = ButtonDefaults.textButtonColors(contentColor = brandBlue)
                ) {
                    Text(if (isDownloading) "正在下载..." else "立即更新")
                }
            },
            dismissButton = {
                if (!update.isForceUpdate) {
                    TextButton(onClick = { updateInfoState = null }) {
                        Text(stringResource(R.string.dialog_cancel))
                    }
                }
            },
            title = {
                Text("发现新版本: v${update.latestVersionName}")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "更新说明：", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(text = update.changelog, fontSize = 13.sp, color = textSecondary)
                    
                    if (isDownloading) {
                        Spacer(Modifier.height(6.dp))
                        // The indicator takes the progress as a lambda, so each new value redraws
                        // the bar without recomposing the text around it.
                        LinearProgressIndicator(
                            progress = { downloadProgress },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The fraction is multiplied by 100 and truncated, so a progress of 0.456
                        // shows as 45 percent.
                        Text(
                            text = "正在下载: ${(downloadProgress * 100).toInt()}%",
                            fontSize = 12.sp,
                            color = brandBlue
                        )
                    }
                    
                    downloadError?.let { err ->
                        Text(text = err, fontSize = 12.sp, color = noticeRed)
                    }
                }
            }
        )
    }
}

/**
 * A reusable tappable row with a leading icon in a tinted circle, a title and subtitle, and a
 * trailing chevron. Every navigation entry on the settings screen uses it. The caller supplies all
 * texts and the click action.
 */
@Composable
fun SettingsNavigationCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The whole card is the click target. The border is drawn with the same 14 dp rounded shape as
    // the card, so the outline follows its corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(brandBlue.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = brandBlue
                )
            }
            Spacer(Modifier.width(14.dp))
            // The weight lets title and subtitle take the width between the icon and the chevron,
            // which keeps the chevron pinned to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = textPrimary
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    color = textSecondary
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = textTertiary
            )
        }
    }
}
/**
 * A self-contained card redemption dialog. The default texts are resolved with stringResource in
 * the caller's composition, and any of them can be overridden. The dialog owns its input and
 * result state, so the caller only controls visibility and closes it through onDismiss.
 */
@Composable
fun RedeemCardDialog(
    mainlandAuth: MainlandAuthManager,
    title: String = stringResource(R.string.dialog_redeem_title),
    description: String = stringResource(R.string.settings_redeem_card_hint),
    buttonText: String = stringResource(R.string.dialog_redeem_button),
    onDismiss: () -> Unit
) {
    // This state lives only as long as the dialog is composed, so each new opening starts with an
    // empty key and no messages.
    val scope = rememberCoroutineScope()
    var cardKeyInput by remember { mutableStateOf("") }
    var isBindingCard by remember { mutableStateOf(false) }
    var redeemError by remember { mutableStateOf<String?>(null) }
    var redeemSuccess by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (redeemSuccess != null) {
                // After a success, the confirm slot only acknowledges and dismisses, and the
                // cancel button is hidden. The same dialog instance therefore cannot submit
                // another key.
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(contentColor = brandBlue)
                ) {
                    Text(stringResource(R.string.dialog_got_it))
                }
            } else {
                // A blank key is rejected locally with a fixed prompt. Otherwise the button is
                // disabled and the previous error cleared before the request starts.
                TextButton(
                    onClick = {
                        if (cardKeyInput.isBlank()) {
                            redeemError = "请输入卡密。"
                            return@TextButton
                        }
                        isBindingCard = true
                        redeemError = null
                        scope.launch {
                            // The key is trimmed before it is sent. The success message returned
                            // by the manager is shown in green and switches the buttons. A failure
                            // shows the exception's message and keeps the input for a retry.
                            mainlandAuth.redeemCard(cardKeyInput.trim())
                                .onSuccess { msg ->
                                    isBindingCard = false
                                    redeemSuccess = msg
                                }
                                .onFailure { e ->
                                    isBindingCard = false
                                    redeemError = e.message
                                }
                        }
                    },
                    enabled = !isBindingCard,
                    colors = ButtonDefaults.textButtonColors(contentColor = brandBlue)
                ) {
                    Text(if (isBindingCard) stringResource(R.string.dialog_redeem_in_progress) else buttonText)
                }
            }
        },
        dismissButton = {
            if (redeemSuccess == null) {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            }
        },
        title = {
            Text(text = title)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = description,
                    fontSize = 13.sp,
                    color = textSecondary
                )
                // Each edit uppercases the whole text, so lowercase input is stored in uppercase.
                // The placeholder only hints at a format, and the only check before sending is the
                // blank check.
                OutlinedTextField(
                    value = cardKeyInput,
                    onValueChange = { cardKeyInput = it.uppercase() },
                    label = { Text(stringResource(R.string.dialog_card_input_label)) },
                    placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                redeemError?.let { err ->
                    Text(text = err, fontSize = 12.sp, color = noticeRed)
                }
                redeemSuccess?.let { msg ->
                    Text(text = msg, fontSize = 12.sp, color = noticeGreen)
                }
            }
        }
    )
}
