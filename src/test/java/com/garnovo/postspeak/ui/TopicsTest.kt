package com.garnovo.postspeak.ui

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.garnovo.postspeak.MainActivity
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.TestEnv.clickInList
import com.garnovo.postspeak.TestEnv.waitForNoText
import com.garnovo.postspeak.TestEnv.waitForText
import com.garnovo.postspeak.TestEnv.waitUntilReal
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.stubs.WorkerStub
import com.garnovo.postspeak.ui.topics.TopicsViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub) {
        SettingsManager(TestEnv.context).hasCompletedOnboarding = true
    }).around(composeRule)

    @After fun tearDown() { stub.stop(); TestEnv.resetSingletons() }

    private fun openTopics() {
        composeRule.onNodeWithText("Topics").performClick()
        composeRule.waitForText("Topic 1 in en", 30_000)
    }

    @Test
    fun notForMeDismissesAndChoosingOpensRecording() {
        openTopics()
        composeRule.onNodeWithText("说说今天发生的一件事").assertExists()
        // The built-in Chinese topic is the first card, so the first "Not for me" dismisses it.
        composeRule.onAllNodesWithText("Not for me")[0].performClick()
        composeRule.waitForNoText("说说今天发生的一件事", 5_000)

        composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("phrase 1 in en"))
        composeRule.clickInList("Topic 1 in en")
        composeRule.onNodeWithText("Speak freely").assertExists()
        composeRule.onNodeWithText("Speak about topic 1 in en; notes in zh-Hans.").assertExists()
        composeRule.onNodeWithText("Tap to speak").assertExists()
    }

    @Test
    fun aNewViewModelAsksForOneTopicWhenThePoolIsFull() {
        openTopics()
        val active = { runBlocking { PracticeRepository(TestEnv.context).getActiveAdaptiveTopics().first().size } }
        // Once the pool holds 16, a TopicsViewModel built apart from the activity must ask for
        // exactly one more: 16 + 1 = 17.
        composeRule.waitUntilReal(10_000) { active() == 16 }
        TopicsViewModel(TestEnv.context as Application)
        composeRule.waitUntilReal(10_000) { active() > 16 }
        assertEquals(17, active())
    }

    @Test
    fun aCustomTopicWithoutTitleIsNamedFromItsPromptAndDeleted() {
        openTopics()
        composeRule.clickInList("Add topic")
        // No title is given; the title expected afterwards is the prompt's first 25 characters,
        // "Describe your favourite h".
        composeRule.onNodeWithText("Prompt").performTextReplacement("Describe your favourite holiday\nand why")
        composeRule.onNodeWithText("Save").performClick()
        val list = composeRule.onNode(hasScrollToIndexAction())
        // performScrollToNode throws while the new topic is not yet listed, so each try is wrapped
        // in runCatching and repeated.
        composeRule.waitUntilReal(5_000) {
            runCatching { list.performScrollToNode(hasText("Describe your favourite h")) }.isSuccess
        }
        composeRule.onNode(hasClickAction() and hasParent(hasText("Describe your favourite h"))).performClick()
        composeRule.waitForNoText("Describe your favourite h", 5_000)
    }

    @Test
    fun aGenerationFailureShowsItsMessageAndKeepsTheBuiltIns() {
        openTopics()
        stub.topicsUnavailable = true
        composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Something to talk about"))
        // The Refresh button of the "Something to talk about" section, excluding clickable
        // children of that header.
        composeRule.onNode(hasClickAction() and hasParent(hasText("Something to talk about")).not()
            and androidx.compose.ui.test.hasContentDescription("Refresh")).performClick()
        composeRule.waitForText("Topic generation is unavailable", 10_000)
        composeRule.onNodeWithText("说说今天发生的一件事").assertExists()
    }
}
