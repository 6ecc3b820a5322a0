package com.garnovo.postspeak.data.entity

import java.util.UUID

/**
 * Defaults give a random UUID id, current timestamp, and a non-built-in topic.
 */
data class SavedTopicEntity(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val promptContent: String,
    val createdAt: Long = System.currentTimeMillis(),
    val isBuiltIn: Boolean = false
)
