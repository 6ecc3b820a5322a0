/*
 * Renders the main screen's body for the selected tab inside a padded, soft-blue surface, and
 * turns each child screen's callbacks into writes on the caller's MutableState holders. Navigation
 * here is expressed only as state changes: picking a topic, opening a correction or a session, or
 * asking for the redeem dialog just sets a holder. Settings has a second level keyed by a string
 * subscreen name, where null means the main settings list. Each subscreen's back action clears
 * that key.
 */
package com.garnovo.postspeak.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.ui.history.HistoryScreen
import com.garnovo.postspeak.ui.history.HistoryViewModel
import com.garnovo.postspeak.ui.home.HomeScreen
import com.garnovo.postspeak.ui.home.HomeViewModel
import com.garnovo.postspeak.ui.settings.AIReviewSettingsScreen
import com.garnovo.postspeak.ui.settings.DataPrivacyScreen
import com.garnovo.postspeak.ui.settings.LanguagePreferencesScreen
import com.garnovo.postspeak.ui.settings.SettingsScreen
import com.garnovo.postspeak.ui.settings.SettingsViewModel
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import com.garnovo.postspeak.ui.topics.TopicsScreen
import com.garnovo.postspeak.ui.topics.TopicsViewModel

@Composable
internal fun MainScreenContent(
    innerPadding: PaddingValues,
    homeViewModel: HomeViewModel,
    topicsViewModel: TopicsViewModel,
    historyViewModel: HistoryViewModel,
    settingsViewModel: SettingsViewModel,
    selectedTab: MutableState<MainTab>,
    activeRecordingTopic: MutableState<Pair<String, String?>?>,
    activeNoticeDetail: MutableState<CorrectionEntity?>,
    activeSessionDetail: MutableState<PracticeSessionWithCorrections?>,
    activeSettingsSubscreen: MutableState<String?>,
    showRedeemDialogFromSubscreen: MutableState<Boolean>
) {
    // Applying innerPadding on the Surface offsets every tab's content by the same insets, so the
    // individual screens don't handle it themselves.
    Surface(
        modifier = Modifier.padding(innerPadding),
        color = backgroundSoftBlue
    ) {
        // Reading selectedTab.value during composition means any write to it, including the one in
        // the home screen's history callback, recomposes this block and swaps the screen shown.
        when (selectedTab.value) {
            MainTab.HOME -> {
                // A null topic from home becomes an empty title with no prompt, for example null
                // -> Pair("", null), so the recording state is always non-null once this fires.
                HomeScreen(
                    viewModel = homeViewModel,
                    onNavigateToRecord = { t: String? ->
                        activeRecordingTopic.value = Pair(t ?: "", null)
                    },
                    onNavigateToHistory = {
                        selectedTab.value = MainTab.HISTORY
                    },
                    onSelectNoticeDetail = { correction: CorrectionEntity ->
                        activeNoticeDetail.value = correction
                    }
                )
            }

            MainTab.TOPICS -> {
                // Example: if a title appears in both the adaptive and built-in lists, the
                // adaptive promptContent wins; if it appears in none, the prompt is null but the
                // topic is still marked used and set as the recording topic.
                TopicsScreen(
                    viewModel = topicsViewModel,
                    onSelectTopic = { title: String ->
                        // Prompt comes from the adaptive topics first, then the built-in ones, then the saved custom ones
                        val prompt = topicsViewModel.adaptiveTopics.value
                            .firstOrNull { it.title == title }?.promptContent
                            ?: run {
                                // Reached when no adaptive topic has this title, and also when a
                                // matching adaptive topic has a null promptContent, because the
                                // elvis operator falls through on either.
                                val starter = topicsViewModel.getBuiltInTopics().firstOrNull { it.title == title }
                                if (starter != null) {
                                    starter.prompt
                                } else {
                                    // Yields null when no custom topic matches the title, which
                                    // becomes the prompt half of the recording pair.
                                    topicsViewModel.customTopics.value
                                        .firstOrNull { it.title == title }?.promptContent
                                }
                            }
                        topicsViewModel.markTopicUsed(title)
                        activeRecordingTopic.value = Pair(title, prompt)
                    }
                )
            }

            MainTab.HISTORY -> {
                // Opening a session only sets the detail holder; the selected tab stays HISTORY.
                HistoryScreen(
                    viewModel = historyViewModel,
                    onViewDetails = { session: PracticeSessionWithCorrections ->
                        activeSessionDetail.value = session
                    }
                )
            }

            MainTab.SETTINGS -> {
                // Keys written by the callbacks below are "languages", "ai_review" and
                // "data_privacy"; null or any other value shows the main settings list.
                val subscreen = activeSettingsSubscreen.value
                when (subscreen) {
                    "languages" -> {
                        LanguagePreferencesScreen(
                            viewModel = settingsViewModel,
                            onBack = {
                                activeSettingsSubscreen.value = null
                            }
                        )
                    }

                    "ai_review" -> {
                        // Asking to unlock Pro only raises the redeem-dialog flag; the subscreen
                        // key is left as is, so this screen stays selected.
                        AIReviewSettingsScreen(
                            viewModel = settingsViewModel,
                            onBack = {
                                activeSettingsSubscreen.value = null
                            },
                            onRequestUnlockPro = {
                                showRedeemDialogFromSubscreen.value = true
                            }
                        )
                    }

                    "data_privacy" -> {
                        DataPrivacyScreen(
                            viewModel = settingsViewModel,
                            onBack = {
                                activeSettingsSubscreen.value = null
                            }
                        )
                    }

                    else -> {
                        // Handles null as well as any unrecognised key, so an unexpected string
                        // falls back to the settings list rather than showing nothing.
                        SettingsScreen(
                            viewModel = settingsViewModel,
                            onNavigateToLanguages = {
                                activeSettingsSubscreen.value = "languages"
                            },
                            onNavigateToAIReview = {
                                activeSettingsSubscreen.value = "ai_review"
                            },
                            onNavigateToDataPrivacy = {
                                activeSettingsSubscreen.value = "data_privacy"
                            }
                        )
                    }
                }
            }
        }
    }
}
