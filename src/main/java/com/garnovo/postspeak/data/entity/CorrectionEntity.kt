package com.garnovo.postspeak.data.entity

import java.util.UUID

/**
 * Each instance gets a fresh random UUID id; JSON list fields default to "[]".
 */
data class CorrectionEntity(
    val id: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val original: String,
    val suggested: String,
    val explanation: String,
    val category: String = "wrong",
    val reSpokenAudioFileName: String? = null,
    val isFixed: Boolean = false,
    val practiceExamplesJson: String = "[]",
    val contextSentence: String? = null,
    val occurrencesJson: String = "[]"
)
