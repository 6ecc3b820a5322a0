/*
 * Keeps a version label with a review prompt and a topic template.
 */
package com.garnovo.postspeak.service.ai

data class PromptBundle(
    val version: String,
    val reviewPrompt: String,
    val topicPromptTemplate: String,
)
