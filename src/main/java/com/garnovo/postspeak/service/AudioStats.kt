/*
 * Holds a recording's length in seconds, its RMS and its absolute peak sample.
 */
package com.garnovo.postspeak.service

data class AudioStats(
    val durationSeconds: Double,
    val rms: Double,
    val peak: Int,
)
