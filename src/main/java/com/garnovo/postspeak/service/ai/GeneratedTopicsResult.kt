/*
 * Generated topics, plus the remaining credits when a count is given.
 */
package com.garnovo.postspeak.service.ai

data class GeneratedTopicsResult(
    val topics: List<GeneratedTopic>,
    val remainingCredits: Int? = null,
)
