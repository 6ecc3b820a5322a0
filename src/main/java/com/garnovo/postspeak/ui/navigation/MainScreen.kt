/*
 * Decides which top-level screen to show: a correction detail, a session detail, a full-screen
 * recording view, or the tabbed scaffold. It checks remembered state holders in that priority
 * order and shows the first one that is non-null. The holders are handed to MainScreenContent as
 * MutableState objects, so tab pages open details or recording by writing to them, and clearing a
 * holder returns to the tabs. Two BackHandlers intercept system back, and the redeem and re-speak
 * dialogs are drawn only over the scaffold.
 */
package com.garnovo.postspeak.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.ui.components.NoticeDetailScreen
import com.garnovo.postspeak.ui.components.ReSpeakDialog
import com.garnovo.postspeak.ui.history.HistoryViewModel
import com.garnovo.postspeak.ui.history.TakeDetailScreen
import com.garnovo.postspeak.ui.home.HomeViewModel
import com.garnovo.postspeak.ui.recording.FullScreenRecordingView
import com.garnovo.postspeak.ui.recording.RecordingViewModel
import com.garnovo.postspeak.ui.settings.RedeemCardDialog
import com.garnovo.postspeak.ui.settings.SettingsViewModel
import com.garnovo.postspeak.ui.topics.TopicsViewModel

@Composable
fun MainScreen(
    homeViewModel: HomeViewModel,
    topicsViewModel: TopicsViewModel,
    historyViewModel: HistoryViewModel,
    settingsViewModel: SettingsViewModel,
    recordingViewModel: RecordingViewModel
) {
    // The holder is kept alongside the delegated var because MainScreenContent receives the
    // MutableState itself and writes to it. Both therefore read the same value.
    val selectedTabState = remember { mutableStateOf(MainTab.HOME) }
    var selectedTab by selectedTabState
    // For detail screen navigation
    val selectedCorrectionState = remember { mutableStateOf<CorrectionEntity?>(null) }
    var selectedCorrection by selectedCorrectionState
    val selectedSessionState = remember { mutableStateOf<PracticeSessionWithCorrections?>(null) }
    var selectedSession by selectedSessionState
    // first is the topic's title, second its prompt, matching the parameters of
    // FullScreenRecordingView.
    val activeRecordingTopic = remember { mutableStateOf<Pair<String, String?>?>(null) }
    var recordingTopic by activeRecordingTopic
    // This function only passes this holder down and never reads it, so its values are set and
    // interpreted inside MainScreenContent.
    val activeSettingsSubscreen = remember { mutableStateOf<String?>(null) }
    var reSpeakTarget by remember { mutableStateOf<CorrectionEntity?>(null) }

    // Sub-dialog system back: dismiss the active dialog first
    var activeDialog by remember { mutableStateOf<String?>(null) }
    val showRedeemDialogState = remember { mutableStateOf(false) }
    var showRedeemDialog by showRedeemDialogState
    // The tab handler below is disabled whenever this one is enabled, so only one of them consumes
    // a given back press.
    BackHandler(enabled = activeDialog != null) {
        activeDialog = null
    }

    // Tab-level system back: non-Home tabs navigate back to Home first
    val homeTabNonRoot = selectedCorrection == null &&
        selectedSession == null &&
        recordingTopic == null &&
        activeDialog == null &&
        selectedTab != MainTab.HOME
    BackHandler(enabled = homeTabNonRoot) {
        selectedTab = MainTab.HOME
    }
    
    // Show full screen recording playback or detail screens
    when {
        // Branch order sets priority. A correction opened from TakeDetailScreen covers the
        // session, and its onBack returns to that session because selectedSession is still set.
        selectedCorrection != null -> {
            val correction = selectedCorrection
            // The !! relies on the when guard above. onReSpeak clears the detail before setting
            // reSpeakTarget so that the else branch, where ReSpeakDialog is drawn, composes on the
            // next pass.
            NoticeDetailScreen(
                correction = correction!!,
                onBack = { selectedCorrection = null },
                onReSpeak = { 
                    val c = selectedCorrection
                    selectedCorrection = null
                    reSpeakTarget = c 
                },
                onPractice = { 
                    val sessionData = selectedSession
                    val audioFileName = sessionData?.session?.audioFileName
                    if (audioFileName != null) {
                        // This plays the audio of the currently selected session, so it does
                        // nothing when the correction was opened from a tab with no session
                        // selected.
                        historyViewModel.playOrPause(audioFileName)
                    }
                }
            )
        }
        selectedSession != null -> {
            val sessionData = selectedSession
            TakeDetailScreen(
                sessionItem = sessionData!!,
                viewModel = historyViewModel,
                onBack = { selectedSession = null },
                onSelectNoticeDetail = { correction -> selectedCorrection = correction }
            )
        }
        // The pair supplies the title and prompt. onBack clears it, which falls through to the
        // tabbed scaffold.
        recordingTopic != null -> {
            FullScreenRecordingView(
                topicTitle = recordingTopic?.first,
                topicPrompt = recordingTopic?.second,
                recordingViewModel = recordingViewModel,
                onBack = { recordingTopic = null }
            )
        }
        else -> {
            Scaffold(
                bottomBar = {
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface
                    ) {
                        // One bar item is added per MainTab entry, in declaration order. Clicking
                        // an item only writes selectedTab, which MainScreenContent reads through
                        // the shared holder.
                        MainTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = selectedTab == tab,
                                onClick = { selectedTab = tab },
                                icon = { MainTabIconContent(tab, stringResource(tab.titleRes)) },
                                label = { Text(stringResource(tab.titleRes)) }
                            )
                        }
                    }
                }
            ) { paddingValues ->
                MainScreenContent(
                    innerPadding = paddingValues,
                    homeViewModel = homeViewModel,
                    topicsViewModel = topicsViewModel,
                    historyViewModel = historyViewModel,
                    settingsViewModel = settingsViewModel,
                    selectedTab = selectedTabState,
                    activeRecordingTopic = activeRecordingTopic,
                    activeNoticeDetail = selectedCorrectionState,
                    activeSessionDetail = selectedSessionState,
                    activeSettingsSubscreen = activeSettingsSubscreen,
                    showRedeemDialogFromSubscreen = showRedeemDialogState
                )
            }

            if (showRedeemDialog) {
                // remember keeps one manager across recompositions while the dialog is shown. It
                // is fetched again each time the dialog re-enters composition.
                val authManager = remember { MainlandAuthManager.getInstance(settingsViewModel.context) }
                RedeemCardDialog(
                    mainlandAuth = authManager,
                    onDismiss = { showRedeemDialog = false }
                )
            }

            // The dialog stays up until its onDismiss clears reSpeakTarget.
            reSpeakTarget?.let { target ->
                ReSpeakDialog(
                    correction = target,
                    onDismiss = { reSpeakTarget = null },
                    onSaveReSpoken = {}
                )
            }
        }
    }
}
