package com.garnovo.postspeak.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnovo.postspeak.MainActivity
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.TestEnv.waitForText
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.ai.ReviewSuggestion
import com.garnovo.postspeak.stubs.WorkerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    // Onboarding is done and one take is saved before MainActivity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub) {
        SettingsManager(TestEnv.context).hasCompletedOnboarding = true
        runBlocking {
            PracticeRepository(TestEnv.context).saveSessionWithCorrections(
                "i goes to school", 3, null, "Morning", "en", "zh-Hans",
                listOf(ReviewSuggestion("i goes", "I go", "Verb form", "wrong"))
            )
        }
    }).around(composeRule)

    @After fun tearDown() { stub.stop(); TestEnv.resetSingletons() }

    private fun waitForText(text: String) = composeRule.waitForText(text, 30_000)

    @Test
    fun homeNoticeOpensItsDetailAndEachTabOpens() {
        waitForText("I go")
        composeRule.onNodeWithText("I go").performClick()
        composeRule.onNodeWithText("Notice Detail").assertExists()
        composeRule.onNodeWithText(" I go.").assertExists()
        composeRule.onNodeWithText("<").performClick()
        composeRule.onNodeWithText("Latest notices").assertExists()

        composeRule.onNodeWithText("History").performClick()
        composeRule.onNodeWithText("1 take").assertExists()
        composeRule.onNodeWithText("Settings").performClick()
        composeRule.onNodeWithText("Preferences").assertExists()
        composeRule.onNodeWithText("Topics").performClick()
        composeRule.onNodeWithText("Something to talk about").assertExists()
        // The empty pool gets the built-in topics of the explanation language, then generated ones.
        waitForText("说说今天发生的一件事")
        waitForText("Topic 1 in en")
    }
}
