/*
 * Exposes the recorded practice sessions and the audio playback state to a history screen, and
 * forwards play, seek, pause and delete requests. Sessions come from the repository as a flow
 * turned into a StateFlow in viewModelScope. Playback flags, position and duration are read
 * straight from the AudioSessionService instance, so they match what other view models reading
 * that service see. Deletions run as coroutines tied to viewModelScope.
 */
package com.garnovo.postspeak.ui.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.AudioSessionService
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PracticeRepository(application)
    private val audioSessionService = AudioSessionService.getInstance(application)

    // All recorded sessions, shared while the UI is subscribed.
    val sessions: StateFlow<List<PracticeSessionWithCorrections>> = repository.getAllSessions()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * These are the service's own flows, not flows built by this class, so playback started from
     * another screen shows up here too.
     */
    val isPlaying: StateFlow<Boolean> = audioSessionService.isPlaying
    val currentlyPlayingPath: StateFlow<String?> = audioSessionService.currentlyPlayingPath

    /**
     * A null file name is ignored, with no feedback to the caller.
     */
    fun playOrPause(audioFileName: String?) {
        if (audioFileName == null) return
        audioSessionService.playOrPauseByName(audioFileName)
    }

    /**
     * Returns at once; the repository call runs later in a coroutine and gets the application
     * context from getApplication().
     */
    fun deleteSession(sessionId: String, audioFileName: String?) {
        viewModelScope.launch {
            repository.deleteSession(sessionId, audioFileName, getApplication())
        }
    }

    /**
     * Same arguments as deleteSession but passed to a different repository call.
     */
    fun deleteAudioOnly(sessionId: String, audioFileName: String?) {
        viewModelScope.launch {
            repository.deleteAudioOnly(sessionId, audioFileName, getApplication())
        }
    }

    // Playback position controls, delegated to the audio service.
    fun seekTo(positionMs: Int) = audioSessionService.seekTo(positionMs)
    fun pausePlayback() = audioSessionService.pausePlayback()
    /**
     * Read from the service on each access rather than observed, so the UI must poll to follow
     * progress.
     */
    val currentPlaybackPosition: Int get() = audioSessionService.getCurrentPosition()
    val playbackDuration: Int get() = audioSessionService.getDuration()
}
