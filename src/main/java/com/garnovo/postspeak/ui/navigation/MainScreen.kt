package com.garnovo.postspeak.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Modifier
import com.garnovo.postspeak.ui.achievements.AchievementsScreen
import com.garnovo.postspeak.ui.components.NoticeDetailScreen
import com.garnovo.postspeak.ui.components.ReSpeakDialog
import com.garnovo.postspeak.ui.history.HistoryScreen
import com.garnovo.postspeak.ui.history.HistoryViewModel
import com.garnovo.postspeak.ui.home.HomeScreen
import com.garnovo.postspeak.ui.home.HomeViewModel
import com.garnovo.postspeak.ui.recording.RecordingViewModel
import com.garnovo.postspeak.ui.settings.SettingsScreen
import com.garnovo.postspeak.ui.settings.SettingsViewModel
import com.garnovo.postspeak.ui.topics.TopicsScreen
import com.garnovo.postspeak.ui.topics.TopicsViewModel

@Composable
fun MainScreen(
    homeViewModel: HomeViewModel,
    topicsViewModel: TopicsViewModel,
    historyViewModel: HistoryViewModel,
    settingsViewModel: SettingsViewModel,
    recordingViewModel: RecordingViewModel
) {
    var selectedTab by remember { mutableStateOf(MainTab.HOME) }
    // For detail screen navigation
    var selectedCorrection by remember { mutableStateOf<com.garnovo.postspeak.data.entity.CorrectionEntity?>(null) }
    var selectedSession by remember { mutableStateOf<com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections?>(null) }
    // first is the recording file path, second its title, matching the parameters of
    // FullScreenRecordingView.
    var playbackInfo by remember { mutableStateOf<Pair<String, String>?>(null) }
    var reSpeakTarget by remember { mutableStateOf<com.garnovo.postspeak.data.entity.CorrectionEntity?>(null) }

    // Sub-dialog system back: dismiss the active dialog first
    var activeDialog by remember { mutableStateOf<String?>(null) }
    var showRedeemDialog by remember { mutableStateOf(false) }
    // The tab-level handler below is disabled while a dialog is active, so this one alone consumes
    // back until the dialog is cleared.
    androidx.activity.compose.BackHandler(enabled = activeDialog != null) {
        activeDialog = null
    }

    // Tab-level system back: non-Home tabs navigate back to Home first
    val homeTabNonRoot = selectedCorrection == null &&
        selectedSession == null &&
        playbackInfo == null &&
        activeDialog == null &&
        selectedTab != MainTab.HOME
    // Only enabled on the bare tab screen; with a detail or playback view showing, this handler
    // never runs.
    androidx.activity.compose.BackHandler(enabled = homeTabNonRoot) {
        selectedTab = MainTab.HOME
    }
    
    // Show full screen recording playback or detail screens
    when {
        // Branch order sets precedence: a correction opened from the take detail covers it, and
        // since selectedSession stays set, closing the correction returns to that take rather than
        // the tabs.
        selectedCorrection != null -> {
            // Delegated state properties cannot be smart cast, so the non-null branch still needs
            // the explicit !! below.
            val correction = selectedCorrection
            NoticeDetailScreen(
                correction = correction!!,
                onBack = { selectedCorrection = null },
                onReSpeak = { 
                    val c = selectedCorrection
                    selectedCorrection = null
                    reSpeakTarget = c 
                },
                onPlayPause = { 
                    val sessionData = selectedSession
                    val audioFileName = sessionData?.session?.audioFileName
                    if (audioFileName != null) {
                        // Plays the audio of the enclosing session, so this does nothing when the
                        // correction was opened straight from the History tab, where
                        // selectedSession is null.
                        historyViewModel.playOrPause(audioFileName)
                    }
                }
            )
        }
        selectedSession != null -> {
            val sessionData = selectedSession
            com.garnovo.postspeak.ui.history.TakeDetailScreen(
                sessionData = sessionData!!,
                historyViewModel = historyViewModel,
                onBack = { selectedSession = null },
                onRecordingClick = { correction -> selectedCorrection = correction }
            )
        }
        playbackInfo != null -> {
            com.garnovo.postspeak.ui.recording.FullScreenRecordingView(
                filePath = playbackInfo?.first,
                title = playbackInfo?.second,
                recordingViewModel = recordingViewModel,
                onBack = { playbackInfo = null }
            )
        }
        else -> {
            Scaffold(
                bottomBar = {
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface
                    ) {
                        // Declaration order of MainTab entries fixes the left-to-right order of
                        // the bar.
                        MainTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = selectedTab == tab,
                                onClick = { selectedTab = tab },
                                icon = { Icon(tab.icon, contentDescription = tab.title) },
                                label = { Text(tab.title) }
                            )
                        }
                    }
                }
            ) { paddingValues ->
                when (selectedTab) {
                    MainTab.HOME -> HomeScreen(
                        viewModel = homeViewModel,
                        settingsViewModel = settingsViewModel,
                        onPlayback = { playbackInfo = it },
                        onTabSelected = { selectedTab = it },
                        modifier = Modifier.padding(paddingValues)
                    )
                    // The topic argument is ignored; the Home recording is cleared before
                    // switching so the Home tab starts without a previous recording.
                    MainTab.TOPICS -> TopicsScreen(
                        viewModel = topicsViewModel,
                        onNavigateToRecording = { _ ->
                            homeViewModel.clearRecording()
                            selectedTab = MainTab.HOME
                        },
                        onCustomInputChange = { activeDialog = it },
                        modifier = Modifier.padding(paddingValues)
                    )
                    // Re-speak from this tab is a no-op; it is only reachable through the
                    // correction detail screen.
                    MainTab.HISTORY -> HistoryScreen(
                        viewModel = historyViewModel,
                        onReSpeak = {},
                        onCorrectionClick = { selectedCorrection = it },
                        onSessionClick = { session -> selectedSession = session },
                        modifier = Modifier.padding(paddingValues)
                    )
                    MainTab.ACHIEVEMENTS -> AchievementsScreen(
                        modifier = Modifier.padding(paddingValues)
                    )
                    MainTab.SETTINGS -> SettingsScreen(
                        viewModel = settingsViewModel,
                        onShowDialog = { activeDialog = it },
                        onShowRedeemDialog = { showRedeemDialog = true },
                        modifier = Modifier.padding(paddingValues)
                    )
                }
            }

            if (showRedeemDialog) {
                // Remembered inside the if, so the instance is dropped when the dialog closes and
                // fetched again on the next open.
                val authManager = androidx.compose.runtime.remember { com.garnovo.postspeak.service.MainlandAuthManager.getInstance(settingsViewModel.getContext()) }
                com.garnovo.postspeak.ui.settings.RedeemCardDialog(
                    authManager = authManager,
                    onDismiss = { showRedeemDialog = false }
                )
            }

            // Rendered inside the tab branch, so the dialog only appears once every full-screen
            // view above is closed.
            reSpeakTarget?.let { target ->
                ReSpeakDialog(
                    correction = target,
                    onDismiss = { reSpeakTarget = null },
                    onNavigateToSettings = {} 
                )
            }
        }
    }
}
