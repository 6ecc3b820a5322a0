package com.garnovo.postspeak.service.ai

/**
 * Missing reason, domain and languageFocus fall back to an empty reason, personal_life and no
 * phrases.
 */
data class GeneratedTopic(
    val id: String,
    val title: String,
    val prompt: String,
    val reason: String = "",
    val domain: String = "personal_life",
    val languageFocus: List<String> = emptyList(),
)
