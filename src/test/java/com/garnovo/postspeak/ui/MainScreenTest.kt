/*
 * Drives MainActivity end to end with Compose tests under Robolectric, with onboarding marked done
 * and one take with one notice saved before launch. One test follows the home notice and each tab.
 * One re-speaks a notice with a synthetic tone and plays it back. One records speech from home
 * through transcription and review to the saved take. The WorkerStub server answers the network
 * calls, and tearDown clears the microphone source, media player state and singletons.
 */
package com.garnovo.postspeak.ui

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garnovo.postspeak.MainActivity
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.TestEnv.waitForText
import com.garnovo.postspeak.TestEnv.waitUntilReal
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.ai.ReviewSuggestion
import com.garnovo.postspeak.stubs.WorkerStub
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    // Onboarding is done and one take is saved before MainActivity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub) {
        SettingsManager(TestEnv.context).hasCompletedOnboarding = true
        runBlocking {
            // The take is saved with no audio file name.
            PracticeRepository(TestEnv.context).saveSessionWithCorrections(
                "i goes to school", 3, null, "Morning", "en", "zh-Hans",
                listOf(ReviewSuggestion("i goes", "I go", "Verb form", "wrong"))
            )
        }
    }).around(composeRule)

    @After fun tearDown() { stub.stop(); ShadowAudioRecord.clearSource(); ShadowMediaPlayer.resetStaticState(); TestEnv.resetSingletons() }

    /**
     * Waits up to 30 s in real time for the text to appear.
     */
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
        // The count comes from Room on its own thread.
        waitForText("1 take")
        composeRule.onNodeWithText("Settings").performClick()
        composeRule.onNodeWithText("Preferences").assertExists()
        composeRule.onNodeWithText("Topics").performClick()
        composeRule.onNodeWithText("Something to talk about").assertExists()
        // The empty pool gets the built-in topics of the explanation language, then generated ones.
        waitForText("说说今天发生的一件事")
        waitForText("Topic 1 in en")
    }

    // The dialog's buttons fit on a phone-sized screen.
    @Config(qualifiers = "w411dp-h891dp")
    @Test
    fun reSpeakRecordsTheBetterFormAndPlaysItBack() {
        // Two seconds of a clear tone for the microphone.
        val pcm = ByteArray(64_000).also { bytes ->
            for (i in 0 until bytes.size / 2) {
                // A 440 Hz sine of amplitude 8000 sampled at 16 kHz; 64,000 bytes hold 32,000
                // samples, which is two seconds.
                val sample = (8000 * sin(2 * PI * 440 * i / 16_000)).toInt()
                // Each sample is written low byte first, so 8000 becomes 0x40 then 0x1F.
                bytes[2 * i] = sample.toByte()
                bytes[2 * i + 1] = (sample shr 8).toByte()
            }
        }
        val allRead = TestEnv.feedMicrophone(pcm)
        // The re-spoken take plays as 60 s media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }

        waitForText("I go")
        composeRule.onNodeWithContentDescription("Re-speak").performClick()
        composeRule.onNodeWithText("Re-speak & Polish").assertExists()
        composeRule.onNodeWithContentDescription("Start recording").performClick()
        // Stops only after the whole tone has been read, so the take holds all two seconds.
        composeRule.waitUntilReal(5_000, allRead)
        composeRule.onNodeWithContentDescription("Stop recording").performClick()
        composeRule.onNodeWithText("Nice! Tap mic to re-record or play below").assertExists()
        composeRule.onNodeWithContentDescription("Play").performClick()
        assertTrue(AudioSessionService.getInstance(TestEnv.context).isPlaying.value)
        // Saving closes the Re-speak dialog.
        composeRule.onNodeWithText("Save When Ready").performClick()
        composeRule.onNodeWithText("Re-speak & Polish").assertDoesNotExist()
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test
    fun aTakeFromHomeIsTranscribedReviewedAndShown() {
        // This test grants the microphone permission itself before recording.
        shadowOf(TestEnv.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val allRead = TestEnv.feedMicrophone(TestEnv.spokenPcm("yesterday i went to the market and i bought some apples"))
        waitForText("Start speaking")
        composeRule.onNodeWithText("Start speaking").performClick()
        composeRule.onNodeWithText("Tap to speak").assertExists()
        composeRule.onNodeWithContentDescription("Record").performClick()
        composeRule.onNodeWithText("Tap to finish").assertExists()
        // The speech runs longer than the tone, so up to 10 s is allowed for the microphone to
        // read all of it.
        composeRule.waitUntilReal(10_000, allRead)
        composeRule.onNodeWithContentDescription("Stop").performClick()
        waitForText("Your take")
        // The transcript on screen must equal the one the repository saved.
        val saved = runBlocking { PracticeRepository(TestEnv.context).getAllSessions().first() }.first()
        composeRule.onNodeWithText(saved.session.transcript).assertExists()
        // Done returns to home, where the notices section is shown.
        composeRule.onNodeWithText("Done").performClick()
        composeRule.onNodeWithText("Latest notices").assertExists()
    }
}
