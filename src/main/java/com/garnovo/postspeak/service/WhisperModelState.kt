package com.garnovo.postspeak.service

sealed class WhisperModelState {
    object NotDownloaded : WhisperModelState()
    data class Downloading(val progressPercent: Int) : WhisperModelState()
    object Ready : WhisperModelState()
    data class Error(val message: String) : WhisperModelState()
}
