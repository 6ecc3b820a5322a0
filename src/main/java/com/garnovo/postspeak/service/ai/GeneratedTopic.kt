package com.garnovo.postspeak.service.ai

/**
 * Missing reason and domain fall back to an empty reason and personal_life.
 */
data class GeneratedTopic(
    val id: String,
    val title: String,
    val prompt: String,
    val reason: String = "",
    val domain: String = "personal_life",
)
