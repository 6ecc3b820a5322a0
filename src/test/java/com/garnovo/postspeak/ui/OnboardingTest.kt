package com.garnovo.postspeak.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnovo.postspeak.MainActivity
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.TestEnv.waitForText
import com.garnovo.postspeak.TestEnv.waitUntilReal
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.stubs.WorkerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough for the steps' bottom buttons (a dialog's text field freezes with a set size).
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    // The stand-in is running and the settings point at it before MainActivity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub)).around(composeRule)

    @After fun tearDown() { stub.stop(); TestEnv.resetSingletons() }

    private fun waitForText(text: String) = composeRule.waitForText(text, 60_000)

    /**
     * On each step Confirm is checked to be disabled until a language is picked: first Español to
     * learn, then English as the language spoken best.
     */
    private fun pickLanguages() {
        composeRule.onNodeWithText("Get started").performClick()
        composeRule.onNodeWithText("Set up my languages").performClick()
        composeRule.onNodeWithText("Confirm").assertIsNotEnabled()
        composeRule.onNodeWithText("Español").performClick()
        composeRule.onNodeWithText("Confirm").assertIsEnabled().performClick()
        composeRule.onNodeWithText("What language do you speak best?").assertExists()
        composeRule.onNodeWithText("Confirm").assertIsNotEnabled()
        composeRule.onNodeWithText("English").performClick()
        composeRule.onNodeWithText("Confirm").performClick()
    }

    @Test
    fun firstLaunchWalksToTheMainScreen() {
        composeRule.onNodeWithText("Speak first.\nImprove after.").assertExists()
        pickLanguages()
        // The model comes from the stand-in, then the first take for Spanish explained in English.
        waitForText("Your first take.")
        composeRule.onNodeWithText("Talk about one thing from today").assertExists()
        composeRule.onNodeWithText("• Hoy yo…").assertExists()
        composeRule.onNodeWithText("Start").performClick()
        composeRule.onNodeWithText("Topics").assertExists()
        composeRule.onNodeWithText("History").assertExists()
        // A new SettingsManager reads back what the flow stored: es, en and the completed flag.
        val settings = SettingsManager(TestEnv.context)
        assertEquals("es", settings.targetLanguage)
        assertEquals("en", settings.nativeLanguage)
        assertTrue(settings.hasCompletedOnboarding)
    }

    @Test
    fun goingBackWhileTheModelDownloadsStaysOnTheLanguageStep() {
        pickLanguages()
        // Back is pressed while the model is still downloading; the later completion must not move
        // the flow past the native-language step.
        composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitUntilReal(30_000) { File(TestEnv.context.filesDir, "models/ggml-base.bin").exists() }
        // The file is in place just before the download's result reaches the view model.
        Thread.sleep(500)
        composeRule.onNodeWithText("What language do you speak best?").assertExists()
    }

    @Test
    fun aFailedModelDownloadOffersRetryAndSkip() {
        // A 1000-byte model instead of the default 100_000_512 bytes, which the test expects to
        // end in Retry and Skip rather than the first take.
        stub.modelBytes = 1000
        pickLanguages()
        waitForText("Retry")
        // Skip goes on to the first-take step without the model.
        composeRule.onNodeWithText("Skip").performClick()
        composeRule.onNodeWithText("Your first take.").assertExists()
    }
}
