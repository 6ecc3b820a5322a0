package com.garnovo.postspeak.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A suggested topic in the adaptive pool; it stays active until it is used or dismissed.
 */
@Entity(tableName = "adaptive_topics")
data class AdaptiveTopicEntity(
    @PrimaryKey val id: String,
    val mode: String,
    val title: String,
    val promptContent: String,
    val reason: String,
    val domain: String,
    val recommendedFormat: String,
    val estimatedSeconds: Int,
    val sourceUrlsJson: String,
    val tagsJson: String,
    val adaptivePriority: Int,
    val languageFocusJson: String = "[]",
    val isUsed: Boolean = false,
    val isDismissed: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
