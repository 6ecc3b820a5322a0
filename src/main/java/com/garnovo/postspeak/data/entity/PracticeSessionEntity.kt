/*
 * Room table row for one practice session, keyed by a random UUID string.
 */
package com.garnovo.postspeak.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults let a row be built before recording: zero duration, empty transcript, no audio file.
 */
@Entity(tableName = "practice_sessions")
data class PracticeSessionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val durationSeconds: Int = 0,
    val transcript: String = "",
    val audioFileName: String? = null,
    val topicTitle: String? = null,
    val targetLanguage: String = "en",
    val nativeLanguage: String = "zh-Hans"
)
