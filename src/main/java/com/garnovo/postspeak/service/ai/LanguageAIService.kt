/*
 * Declares the two suspending model calls, topic generation and transcript review, each wrapping
 * its outcome in a Result.
 */
package com.garnovo.postspeak.service.ai

interface LanguageAIService {
    suspend fun generateTopics(targetLanguage: String, nativeLanguage: String, count: Int = 5): Result<GeneratedTopicsResult>
    suspend fun review(
        transcript: String,
        targetLanguage: String,
        nativeLanguage: String,
        accessMode: String = "points",
    ): Result<ReviewResult>
}
