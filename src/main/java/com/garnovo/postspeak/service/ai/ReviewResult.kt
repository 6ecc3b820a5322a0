/*
 * Holds a review's suggestions and, when known, the remaining credits.
 */
package com.garnovo.postspeak.service.ai

data class ReviewResult(
    val suggestions: List<ReviewSuggestion>,
    val remainingCredits: Int? = null
)
