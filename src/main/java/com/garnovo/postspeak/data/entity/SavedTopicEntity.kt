/*
 * Room table row for a saved topic: a title, its prompt text, a creation time in epoch
 * milliseconds, and a flag that defaults to false.
 */
package com.garnovo.postspeak.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "saved_topics")
data class SavedTopicEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val promptContent: String,
    val createdAt: Long = System.currentTimeMillis(),
    val isBuiltIn: Boolean = false
)
