/*
 * Drives MainActivity's History tab with Compose tests under Robolectric. The rule chain starts
 * the WorkerStub and seeds two takes with audio files before the activity launches, and
 * ShadowMediaPlayer reports every file as 60 s long. The tests check the list count and that play
 * and pause act on AudioSessionService. They then open a take's detail to seek, open a notice, and
 * delete first the audio and then the whole take.
 */
package com.garnovo.postspeak.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.garnovo.postspeak.MainActivity
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.TestEnv.clickInList
import com.garnovo.postspeak.TestEnv.waitForNoText
import com.garnovo.postspeak.TestEnv.waitForText
import com.garnovo.postspeak.TestEnv.waitUntilReal
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.ai.ReviewSuggestion
import com.garnovo.postspeak.stubs.WorkerStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Not started here: TestEnv.stubRule starts it when the rule chain runs.
     */
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()
    private val repository get() = PracticeRepository(TestEnv.context)
    private fun audio(name: String) = File(TestEnv.context.filesDir, "recordings/$name")

    // Two takes with their audio, saved before MainActivity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub) {
        SettingsManager(TestEnv.context).hasCompletedOnboarding = true
        // MediaInfo takes the duration in ms and a preparation delay, so each file plays as 60 s
        // with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        runBlocking {
            // Each take lasts 65 s and gets one suggestion whose original text is the transcript's
            // first word, i and we, which the detail and Home checks look for.
            listOf("first.wav" to "i goes to school", "second.wav" to "we was happy").forEach { (name, transcript) ->
                audio(name).apply { parentFile!!.mkdirs() }.writeText("wav")
                repository.saveSessionWithCorrections(
                    transcript, 65, name, null, "en", "zh-Hans",
                    listOf(ReviewSuggestion(transcript.substringBefore(' ', transcript), "better", "Why", "wrong"))
                )
                // Keeps the two saves apart in time, so the second take is the newer one in the
                // newest-first order the play test depends on.
                Thread.sleep(5)
            }
        }
    }).around(composeRule)

    /**
     * Clears ShadowMediaPlayer's static state and the singletons so the next test starts from a
     * new app.
     */
    @After fun tearDown() { stub.stop(); ShadowMediaPlayer.resetStaticState(); TestEnv.resetSingletons() }

    @Test
    fun historyListsTheTakesAndPlaysOneAtATime() {
        composeRule.onNodeWithText("History").performClick()
        // The count is loaded from Room off the main thread, so the test waits for it in real
        // time.
        composeRule.waitForText("2 takes", 10_000)
        val audioSession = AudioSessionService.getInstance(TestEnv.context)
        // Newest first: the first play button is the second take's.
        composeRule.onAllNodesWithContentDescription("Play")[0].performClick()
        assertTrue(audioSession.isPlaying.value)
        assertTrue(audioSession.currentlyPlayingPath.value!!.endsWith("second.wav"))
        composeRule.onNodeWithContentDescription("Pause").performClick()
        assertFalse(audioSession.isPlaying.value)
    }

    @Test
    fun takeDetailDeletesTheAudioThenTheWholeTake() {
        composeRule.onNodeWithText("History").performClick()
        composeRule.waitForText("i goes to school", 10_000)
        composeRule.onNodeWithText("i goes to school").performClick()
        composeRule.onNodeWithText("Take detail").assertExists()
        // The stored 65 s duration shows as 1:05.
        composeRule.onNodeWithText("1:05").assertExists()
        // While the take plays, setting the slider to a half seeks to the middle of its 60 s.
        composeRule.onAllNodesWithContentDescription("Play")[0].performClick()
        // Sets the slider to half. Half of the 60 s media is 30 s, checked within 2 s after the
        // looper runs the seek.
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        ShadowLooper.idleMainLooper()
        assertEquals(30_000.0, AudioSessionService.getInstance(TestEnv.context).getCurrentPosition().toDouble(), 2_000.0)
        composeRule.onNodeWithContentDescription("Pause").performClick()
        // Opens the notice whose original text is i.
        composeRule.clickInList("i")
        composeRule.onNodeWithText("Notice Detail").assertExists()
        composeRule.onNodeWithText("<").performClick()

        // Confirming removes only the recording. The test waits in real time for the file to go,
        // then finds the take still stored with its one correction and no audio name.
        composeRule.clickInList("Delete audio only")
        composeRule.onNodeWithText("Delete").performClick()
        composeRule.waitUntilReal(5_000) { !audio("first.wav").exists() }
        val kept = runBlocking { repository.getAllSessions().first() }.single { it.session.transcript == "i goes to school" }
        assertNull(kept.session.audioFileName)
        assertEquals(1, kept.corrections.size)

        composeRule.clickInList("Delete entire take")
        composeRule.onNodeWithText("Delete").performClick()
        // With the whole take deleted, the count drops to 1 take.
        composeRule.waitForText("1 take", 5_000)
        composeRule.onNodeWithText("i goes to school").assertDoesNotExist()
        composeRule.onNodeWithText("Home").performClick()
        // Home's list may show its last rows until Room's next read reaches it.
        composeRule.waitForText("we", 5_000)
        composeRule.waitForNoText("i", 5_000)
    }
}
