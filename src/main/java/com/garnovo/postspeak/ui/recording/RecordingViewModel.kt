/*
 * Runs one spoken take from capture to review and reports every stage through a single StateFlow
 * of RecordingFlowState, so the UI only observes states. startRecording starts audio capture and a
 * one-second ticker that publishes Recording states. stopRecordingAndReview stops the ticker and
 * capture, then launches a job that transcribes on the device, asks the language AI for a review,
 * saves the session and ends in Completed or Error. The elapsed-second counter written by the
 * ticker becomes the saved duration, and the topic title is read only when the save runs. reset
 * cancels both jobs and returns to Idle.
 */
package com.garnovo.postspeak.ui.recording

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.AppServices
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.SpeechModelService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RecordingViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PracticeRepository(application)
    private val audioSessionService = AudioSessionService.getInstance(application)
    private val speechModelService = SpeechModelService.getInstance(application)
    private val settingsManager = SettingsManager(application)

    private val _flowState = MutableStateFlow<RecordingFlowState>(RecordingFlowState.Idle)
    val flowState: StateFlow<RecordingFlowState> = _flowState.asStateFlow()

    private var timerJob: Job? = null
    private var processingJob: Job? = null
    /**
     * Counts whole seconds and is raised only by the ticker, so a take stopped before the first
     * tick is saved with a duration of 0.
     */
    private var elapsedSeconds = 0

    // Title of the topic for this take, set via setTopic
    private var currentTopicTitle: String? = null

    fun setTopic(title: String?) {
        currentTopicTitle = title
    }

    /**
     * Reports the outcome both as a returned Result and as flow state; a failure without a message
     * shows "Failed to record".
     */
    fun startRecording(): Result<Unit> {
        val result = audioSessionService.startRecording()
        if (result.isSuccess) {
            elapsedSeconds = 0
            _flowState.value = RecordingFlowState.Recording(0)
            
            // Cancelling the old ticker first keeps repeated starts from running two loops that
            // would both raise elapsedSeconds.
            timerJob?.cancel()
            timerJob = viewModelScope.launch {
                // Runs until stop, reset or onCleared cancels it; after three ticks the state is
                // Recording(3).
                while (true) {
                    delay(1000)
                    elapsedSeconds++
                    _flowState.value = RecordingFlowState.Recording(elapsedSeconds)
                }
            }
            return Result.success(Unit)
        } else {
            val error = result.exceptionOrNull()?.localizedMessage ?: "Failed to record"
            _flowState.value = RecordingFlowState.Error(error)
            // Returns the service's own exception when there is one, otherwise wraps the message.
            return Result.failure(result.exceptionOrNull() ?: Exception(error))
        }
    }

    fun stopRecordingAndReview() {
        // The ticker is stopped before the counter is read, so the duration cannot change while
        // processing runs.
        timerJob?.cancel()
        timerJob = null

        val result = audioSessionService.stopRecording()
        if (result.isFailure) {
            val err = result.exceptionOrNull()?.localizedMessage ?: "Recording error"
            _flowState.value = RecordingFlowState.Error(err)
            return
        }

        val audioFile = result.getOrThrow()
        // Duration and both languages are read here, before launching, so settings changed during
        // processing do not affect this take.
        val duration = elapsedSeconds
        val targetLang = settingsManager.targetLanguage
        val nativeLang = settingsManager.nativeLanguage

        // Each stage publishes Processing with stepIndex 0, 1 or 2 before it starts, giving the UI
        // an ordered progress indicator.
        processingJob = viewModelScope.launch {
            try {
                // 1. On-device speech transcription
                _flowState.value = RecordingFlowState.Processing(
                    stepIndex   = 0,
                    stepTitle   = "Transcribing your speech",
                    stepSubline = "Converting your recording into text on this device"
                )
                val transcribeResult = speechModelService.transcribe(audioFile, targetLang)
                // A failed transcription ends the job in Error, and nothing is saved for this
                // take.
                if (transcribeResult.isFailure) {
                    val errorMsg = transcribeResult.exceptionOrNull()?.localizedMessage
                        ?: "Transcription failed."
                    _flowState.value = RecordingFlowState.Error(errorMsg)
                    return@launch
                }
                val transcript = transcribeResult.getOrThrow()

                // 2. Generate spoken-language review
                _flowState.value = RecordingFlowState.Processing(
                    stepIndex   = 1,
                    stepTitle   = "Finding useful feedback",
                    stepSubline = "Looking for the most helpful things to notice"
                )
                // A failed review does not stop the flow: the transcript is still saved with no
                // suggestions and delivered with the failure message.
                val aiService = AppServices.getLanguageAI(getApplication())
                val aiResult = aiService.review(transcript, targetLang, nativeLang)
                // A review or save that catches its own failure also catches a reset's
                // cancellation, so the job checks it before each later state change.
                ensureActive()

                // 3. Save the session with its suggestions
                _flowState.value = RecordingFlowState.Processing(
                    stepIndex   = 2,
                    stepTitle   = "Preparing your take",
                    stepSubline = "Saving your transcript and results"
                )
                val review = if (aiResult.isSuccess) aiResult.getOrThrow() else null

                // A review that is absent or has null suggestions saves an empty suggestion list.
                val corrections = review?.suggestions ?: emptyList()

                // A failed save does not stop the flow
                runCatching {
                    repository.saveSessionWithCorrections(
                        transcript              = transcript,
                        durationSeconds         = duration,
                        audioFileName           = audioFile.name,
                        topicTitle              = currentTopicTitle,
                        targetLanguage          = targetLang,
                        nativeLanguage          = nativeLang,
                        suggestions             = corrections
                    )
                }

                // Refresh the user profile after a successful review
                if (aiResult.isSuccess) {
                    // Runs only after a successful review, and any failure while refreshing the
                    // profile is ignored.
                    runCatching {
                        val authManager = MainlandAuthManager.getInstance(getApplication())
                        authManager.refreshUserProfile()
                    }
                }

                ensureActive()
                if (aiResult.isSuccess) {
                    // audioPath carries only the file name, the same value saved as audioFileName.
                    _flowState.value = RecordingFlowState.Completed(
                        transcript          = transcript,
                        suggestions = corrections,
                        audioPath           = audioFile.name,
                        failedMessage       = null
                    )
                } else {
                    // Review failed: deliver the transcript with the failure message
                    _flowState.value = RecordingFlowState.Completed(
                        transcript          = transcript,
                        suggestions = emptyList(),
                        audioPath           = audioFile.name,
                        failedMessage       = aiResult.exceptionOrNull()?.message
                    )
                }
            } catch (e: Throwable) {
                // A reset cancels processing, and that leaves the state at Idle.
                if (e is CancellationException) throw e
                // Reached when a step that is not wrapped, such as transcription or obtaining the
                // AI service, throws a non-cancellation error. The save and the profile refresh
                // are wrapped and do not reach this handler.
                _flowState.value = RecordingFlowState.Error(
                    e.localizedMessage ?: "An unexpected error occurred during review."
                )
            }
        }
    }

    /**
     * Does not clear elapsedSeconds or the topic; startRecording sets the counter back to 0 for
     * the next take.
     */
    fun reset() {
        timerJob?.cancel()
        processingJob?.cancel()
        _flowState.value = RecordingFlowState.Idle
    }

    /**
     * viewModelScope is cancelled when the ViewModel is cleared, which also ends any running
     * processing job.
     */
    override fun onCleared() {
        timerJob?.cancel()
        super.onCleared()
    }
}
