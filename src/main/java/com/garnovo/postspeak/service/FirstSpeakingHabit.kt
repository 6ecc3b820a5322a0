/*
 * Holds a title, a prompt text and a list of scaffold strings.
 */
package com.garnovo.postspeak.service

data class FirstSpeakingHabit(
    val title: String,
    val prompt: String,
    val scaffolds: List<String>,
)
