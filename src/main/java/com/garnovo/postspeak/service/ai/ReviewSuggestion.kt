/*
 * Holds one change from original to suggested text, with an optional priority, examples and
 * context.
 */
package com.garnovo.postspeak.service.ai

data class ReviewSuggestion(
    val original: String,
    val suggested: String,
    val explanation: String,
    val category: String,
    val priority: String? = null,
    val practiceExamples: List<String> = emptyList(),
    val contextSentence: String? = null
)
