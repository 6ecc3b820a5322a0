/*
 * Room table row for one suggested correction in a practice session, holding the original and
 * suggested wording, an explanation, a category, a fixed flag and JSON text columns that default
 * to an empty array.
 */
package com.garnovo.postspeak.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Deleting a practice_sessions row also deletes its corrections through the cascade, and the
 * sessionId index lets Room find them by session.
 */
@Entity(
    tableName = "corrections",
    foreignKeys = [ForeignKey(
        entity = PracticeSessionEntity::class,
        parentColumns = ["id"],
        childColumns = ["sessionId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("sessionId")]
)
data class CorrectionEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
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
