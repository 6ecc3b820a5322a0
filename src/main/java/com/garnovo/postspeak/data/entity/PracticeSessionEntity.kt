package com.garnovo.postspeak.data.entity

import java.util.UUID

/**
 * createdAt defaults to construction time in epoch milliseconds; durationSeconds starts at zero.
 */
data class PracticeSessionEntity(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 0,
    val transcript: String = "",
    val audioFileName: String? = null,
    val topicTitle: String? = null,
    val targetLanguage: String = "en",
    val nativeLanguage: String = "zh-Hans"
)
