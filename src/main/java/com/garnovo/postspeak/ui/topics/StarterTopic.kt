package com.garnovo.postspeak.ui.topics

/**
 * StarterTopic — a suggested starter topic.
 */
data class StarterTopic(
    val title: String,
    val prompt: String,
    val mode: String = "expand",
    val reason: String = "",
    val languageFocus: List<String> = emptyList(),
)
