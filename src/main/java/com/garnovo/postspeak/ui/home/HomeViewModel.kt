/*
 * Supplies the home screen with speech model readiness, the list of recorded sessions, playback
 * state and the chosen language pair, and toggles playback of a recording. Model and playback
 * states are the shared services' own flows. Sessions are collected from the repository through
 * stateIn. The language values are read from SettingsManager on each access, so a changed setting
 * appears only when the UI reads them again.
 */
package com.garnovo.postspeak.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.SpeechModelService
import com.garnovo.postspeak.service.WhisperModelState
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PracticeRepository(application)
    private val speechModelService = SpeechModelService.getInstance(application)
    private val audioSessionService = AudioSessionService.getInstance(application)
    private val settingsManager = SettingsManager(application)

    // Model readiness, recorded sessions and the clip currently playing.
    val modelState: StateFlow<WhisperModelState> = speechModelService.modelState

    /**
     * Emits emptyList until the repository's first value. It keeps collecting for 5000 ms after
     * the last subscriber leaves, so a quick resubscribe, such as after rotation, does not restart
     * the query.
     */
    val sessions: StateFlow<List<PracticeSessionWithCorrections>> = repository.getAllSessions()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val isPlaying: StateFlow<Boolean> = audioSessionService.isPlaying
    val currentlyPlayingPath: StateFlow<String?> = audioSessionService.currentlyPlayingPath

    // Current language pair from the settings.
    val targetLanguage: String get() = settingsManager.targetLanguage
    val nativeLanguage: String get() = settingsManager.nativeLanguage

    /**
     * A null file name is ignored silently.
     */
    fun playAudio(audioFileName: String?) {
        // Toggles playback of the named session recording.
        if (audioFileName != null) {
            audioSessionService.playOrPauseByName(audioFileName)
        }
    }
}
