// STAND-IN for the on-device Whisper library, which cannot be had here. It keeps the calls the app
// makes and hands the recognition to Debian's pocketsphinx (`pocketsphinx_continuous`, English
// model from pocketsphinx-en-us), which reads the 16 kHz mono 16-bit WAV that the app records.
package dev.ffmpegkit.whisper

import android.content.Context
import java.io.File

class WhisperModel internal constructor(val path: String)

data class WhisperConfig(val language: String, val translate: Boolean, val threads: Int)

data class WhisperResult(val text: String)

object Whisper {
    fun loadModel(context: Context, path: String): WhisperModel {
        require(File(path).exists()) { "Model file not found: $path" }
        return WhisperModel(path)
    }

    fun transcribe(model: WhisperModel, audioPath: String, config: WhisperConfig): WhisperResult {
        val process = ProcessBuilder("pocketsphinx_continuous", "-infile", audioPath, "-logfn", "/dev/null")
            .redirectErrorStream(false)
            .start()
        val text = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "pocketsphinx failed on $audioPath" }
        return WhisperResult(text.lines().filter { it.isNotBlank() }.joinToString(" "))
    }

    fun releaseModel(model: WhisperModel) {}
}
