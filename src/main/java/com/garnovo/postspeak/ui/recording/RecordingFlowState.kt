package com.garnovo.postspeak.ui.recording

import com.garnovo.postspeak.service.ai.ReviewSuggestion

sealed class RecordingFlowState {
    object Idle : RecordingFlowState()
    
    data class Recording(
        val elapsedSeconds: Int
    ) : RecordingFlowState()
    
    data class Processing(
        val stepIndex: Int,
        val stepTitle: String,
        val stepSubline: String
    ) : RecordingFlowState()
    
    /**
     * A failed review still reaches Completed with its transcript; failedMessage carries that
     * failure and stays null by default.
     */
    data class Completed(
        val transcript: String,
        val suggestions: List<ReviewSuggestion>,
        val audioPath: String?,
        val failedMessage: String? = null
    ) : RecordingFlowState()
    
    data class Error(
        val message: String
    ) : RecordingFlowState()
}
