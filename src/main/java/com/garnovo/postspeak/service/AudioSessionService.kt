/*
 * Provides one shared object for recording and playback across the app: it wraps an
 * AudioRecorderService and a single MediaPlayer. It publishes playing state and the current file
 * path as StateFlows. Starting a recording first stops any playback. playOrPause switches between
 * pausing the current file and replacing the player with a new one for a different file.
 */
package com.garnovo.postspeak.service

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioSessionService private constructor(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Created once per singleton, so every caller shares one recorder and its state.
     */
    private val audioRecorder = AudioRecorderService(context)

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    val isRecordingFlow = audioRecorder.isRecordingFlow

    private val _currentlyPlayingPath = MutableStateFlow<String?>(null)
    val currentlyPlayingPath: StateFlow<String?> = _currentlyPlayingPath.asStateFlow()

    fun hasRecordPermission(): Boolean {
        return audioRecorder.hasPermission()
    }

    fun startRecording(): Result<Unit> {
        stopPlayback()
        return audioRecorder.startRecording()
    }

    fun stopRecording(): Result<File> {
        return audioRecorder.stopRecording()
    }

    fun playOrPause(file: File) {
        // After a track completes, the path is cleared, so playing the same file again takes the
        // else branch and builds a fresh player.
        if (_currentlyPlayingPath.value == file.absolutePath) {
            if (_isPlaying.value) {
                pausePlayback()
            } else {
                resumePlayback()
            }
        } else {
            stopPlayback()
            try {
                // The player is stored before prepare, so that if prepare or start throws,
                // stopPlayback in the catch can release it.
                val mp = MediaPlayer().also { mediaPlayer = it }.apply {
                    setDataSource(file.absolutePath)
                    prepare()
                    setOnCompletionListener {
                        _isPlaying.value = false
                        _currentlyPlayingPath.value = null
                    }
                    start()
                }
                mediaPlayer = mp
                _currentlyPlayingPath.value = file.absolutePath
                _isPlaying.value = true
            } catch (e: Exception) {
                stopPlayback()
            }
        }
    }

    fun playOrPauseByName(fileName: String) {
        // Looks in the same recordings directory where AudioRecorderService writes its WAV files;
        // a missing file does nothing.
        val file = File(context.filesDir, "recordings/$fileName")
        if (file.exists()) {
            playOrPause(file)
        }
    }

    fun pausePlayback() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                _isPlaying.value = false
            }
        }
    }

    fun resumePlayback() {
        mediaPlayer?.let {
            it.start()
            _isPlaying.value = true
        }
    }

    fun seekTo(positionMs: Int) {
        mediaPlayer?.seekTo(positionMs)
    }

    fun getCurrentPosition(): Int {
        return mediaPlayer?.currentPosition ?: 0
    }

    fun getDuration(): Int {
        return mediaPlayer?.duration ?: 0
    }

    /**
     * Errors from stop or release are swallowed, so the player reference and both flows are always
     * reset.
     */
    fun stopPlayback() {
        mediaPlayer?.apply {
            try {
                if (isPlaying) stop()
                release()
            } catch (ignored: Throwable) {}
        }
        mediaPlayer = null
        _isPlaying.value = false
        _currentlyPlayingPath.value = null
    }

    companion object {
        @Volatile
        private var INSTANCE: AudioSessionService? = null

        fun getInstance(context: Context): AudioSessionService {
            return INSTANCE ?: synchronized(this) {
                // Stores the application context, not the passed one; the double check under the
                // lock makes sure only one instance is created.
                INSTANCE ?: AudioSessionService(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
