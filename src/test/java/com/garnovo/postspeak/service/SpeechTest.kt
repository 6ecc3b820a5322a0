/*
 * Tests speech on Robolectric against a WorkerStub server: the model download, a full spoken take
 * through RecordingViewModel, and the refusal of a short one. setUp grants RECORD_AUDIO and points
 * settings at the server. Microphone data comes from TestEnv.feedMicrophone, whose source tearDown
 * clears.
 */
package com.garnovo.postspeak.service

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.stubs.WorkerStub
import com.garnovo.postspeak.ui.recording.RecordingFlowState
import com.garnovo.postspeak.ui.recording.RecordingViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val stub = WorkerStub().start()

    @Before fun setUp() {
        TestEnv.useStub(stub)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() { ShadowAudioRecord.clearSource(); stub.stop(); TestEnv.resetSingletons() }

    /**
     * Polls up to 600 times, 100 ms apart, so about 60 s in all. Each pass runs the main looper's
     * posted work before reading the flow state and stops at Completed or Error. Any other state
     * at the end fails the test with that state in the message.
     */
    private fun awaitEnd(viewModel: RecordingViewModel): RecordingFlowState {
        repeat(600) {
            ShadowLooper.idleMainLooper()
            val state = viewModel.flowState.value
            if (state is RecordingFlowState.Completed || state is RecordingFlowState.Error) return state
            Thread.sleep(100)
        }
        error("flow did not end: ${viewModel.flowState.value}")
    }

    @Test
    fun modelDownloadsFromTheStandInThenFailsElsewhere() = runBlocking {
        val speech = SpeechModelService.getInstance(TestEnv.context)
        val seen = mutableListOf<Int>()
        assertTrue(speech.ensureModelDownloaded { seen.add(it) }.isSuccess)
        // Progress is reported at least once, and its last value is above 50.
        assertTrue(seen.isNotEmpty() && seen.last() > 50)
        assertEquals(WhisperModelState.Ready, speech.modelState.value)

        // With the model file removed and the server's model body set to 1000 bytes, a new
        // download fails and leaves the state in Error.
        File(TestEnv.context.filesDir, "models/ggml-base.bin").delete()
        stub.modelBytes = 1000
        assertTrue(speech.ensureModelDownloaded().isFailure)
        assertTrue(speech.modelState.value is WhisperModelState.Error)
    }

    @Test
    fun aSpokenTakeIsTranscribedReviewedAndSaved() {
        val viewModel = RecordingViewModel(ApplicationProvider.getApplicationContext())
        // Needs espeak-ng and sox on the test machine to synthesise the speech.
        TestEnv.feedMicrophone(TestEnv.spokenPcm("yesterday i went to the the market and i bought some apples"))
        assertTrue(viewModel.startRecording().isSuccess)
        // Real time passes so the recorder reads the speech before it is stopped.
        Thread.sleep(5500)
        viewModel.stopRecordingAndReview()
        // The cast fails the test if the flow ended in Error.
        val done = awaitEnd(viewModel) as RecordingFlowState.Completed
        assertTrue(done.transcript.isNotBlank())
        assertEquals(null, done.failedMessage)
        // Exactly one session is saved, matching the completed state's transcript, suggestions and
        // audio file.
        val saved = runBlocking { PracticeRepository(TestEnv.context).getAllSessions().first() }.single()
        assertEquals(done.transcript, saved.session.transcript)
        assertEquals(done.suggestions.map { it.suggested }, saved.corrections.map { it.suggested })
        assertTrue(File(TestEnv.context.filesDir, "recordings/${done.audioPath}").exists())
    }

    @Test
    fun aTakeUnderASecondIsRefused() {
        val viewModel = RecordingViewModel(ApplicationProvider.getApplicationContext())
        // 8000 bytes are 4000 16-bit samples, a quarter of a second at 16 kHz, and the stop comes
        // after 300 ms. The state is read at once, so the refusal happens without waiting for any
        // review.
        TestEnv.feedMicrophone(ByteArray(8000))
        assertTrue(viewModel.startRecording().isSuccess)
        Thread.sleep(300)
        viewModel.stopRecordingAndReview()
        val state = viewModel.flowState.value as RecordingFlowState.Error
        assertTrue(state.message.contains("too short"))
    }
}
