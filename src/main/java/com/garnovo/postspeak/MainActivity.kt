/*
 * Applies the app language setting to AppCompat, then shows either onboarding or the main screen,
 * depending on SettingsManager's onboarding flag. The six view models come from viewModels(), so
 * they are scoped to this activity and survive configuration changes. They are passed into the
 * composables rather than created inside them. Finishing onboarding flips a Compose state and the
 * SettingsManager flag together, so the main screen appears at once and the flag is recorded in
 * SettingsManager.
 */
package com.garnovo.postspeak

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.os.LocaleListCompat
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.ui.history.HistoryViewModel
import com.garnovo.postspeak.ui.home.HomeViewModel
import com.garnovo.postspeak.ui.navigation.MainScreen
import com.garnovo.postspeak.ui.onboarding.OnboardingScreen
import com.garnovo.postspeak.ui.onboarding.OnboardingViewModel
import com.garnovo.postspeak.ui.recording.RecordingViewModel
import com.garnovo.postspeak.ui.settings.SettingsViewModel
import com.garnovo.postspeak.ui.theme.PostSpeakTheme
import com.garnovo.postspeak.ui.topics.TopicsViewModel

class MainActivity : AppCompatActivity() {

    private val homeViewModel: HomeViewModel by viewModels()
    private val topicsViewModel: TopicsViewModel by viewModels()
    private val historyViewModel: HistoryViewModel by viewModels()
    private val settingsViewModel: SettingsViewModel by viewModels()
    private val recordingViewModel: RecordingViewModel by viewModels()
    private val onboardingViewModel: OnboardingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsManager = SettingsManager(this)
        val appLanguage = settingsManager.appLanguage
        // With "system" no locale call is made, so any locales already set stay in place. "en" and
        // "zh-Hans" each map to a one-tag list, and any other value maps to an empty list, which
        // AppCompat treats as following the system locale.
        if (appLanguage != "system") {
            val localeList =
                when (appLanguage) {
                    "en" -> LocaleListCompat.forLanguageTags("en")
                    "zh-Hans" -> LocaleListCompat.forLanguageTags("zh-Hans")
                    else -> LocaleListCompat.getEmptyLocaleList()
                }
            AppCompatDelegate.setApplicationLocales(localeList)
        }

        setContent {
            PostSpeakTheme {
                // remember reads the setting once per composition, so later writes to
                // SettingsManager are not observed here.
                var hasCompletedOnboarding by remember { mutableStateOf(settingsManager.hasCompletedOnboarding) }

                if (!hasCompletedOnboarding) {
                    OnboardingScreen(
                        viewModel = onboardingViewModel,
                        onStartFirstTake = { _, _ ->
                            hasCompletedOnboarding = true
                            settingsManager.hasCompletedOnboarding = true
                        },
                    )
                } else {
                    MainScreen(
                        homeViewModel = homeViewModel,
                        topicsViewModel = topicsViewModel,
                        historyViewModel = historyViewModel,
                        settingsViewModel = settingsViewModel,
                        recordingViewModel = recordingViewModel,
                    )
                }
            }
        }
    }
}
