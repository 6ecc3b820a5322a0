package com.garnovo.postspeak.ui.topics

/**
 * TopicItemData — a topic entry with its id
 */
data class TopicItemData(
    val id: String,
    val title: String,
    val prompt: String,
    val mode: String = "expand",
    val reason: String = "",
    val languageFocus: List<String> = emptyList(),
)
