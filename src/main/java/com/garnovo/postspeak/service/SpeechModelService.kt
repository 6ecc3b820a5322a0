/*
 * Downloads, caches and runs a single on-device Whisper speech model shared through a process-wide
 * singleton. Callers obtain the service with getInstance, watch modelState for progress and
 * readiness, and call transcribe, which first makes sure the model file exists by reusing it,
 * extracting it from the app assets or downloading it. Preparing the model and running recognition
 * are serialized by one mutex, and the loaded model is kept in memory until release clears it. A
 * model file counts as present only when it exceeds 100,000,000 bytes.
 */
package com.garnovo.postspeak.service

import android.content.Context
import dev.ffmpegkit.whisper.Whisper
import dev.ffmpegkit.whisper.WhisperConfig
import dev.ffmpegkit.whisper.WhisperModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SpeechModelService private constructor(private val context: Context) {
    
    companion object {
        private const val MODEL_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin"
        /**
         * Matched against transcript text after it is lowercased and stripped of every character
         * outside a to z.
         */
        private val SILENCE_MARKERS = setOf("blankaudio", "silence", "nospeech", "nospeechdetected")

        @Volatile private var instance: SpeechModelService? = null

        /**
         * Double-checked locking ensures only one instance is created; the application context is
         * stored so no activity is held for the life of the process.
         */
        fun getInstance(context: Context): SpeechModelService {
            return instance ?: synchronized(this) {
                instance ?: SpeechModelService(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val modelFile = File(context.filesDir, "models/ggml-base.bin")
    private val modelMutex = Mutex()
    private var loadedModel: WhisperModel? = null
    
    /**
     * The initial state is computed at construction and may copy the bundled asset at that moment.
     */
    private val _modelState = MutableStateFlow<WhisperModelState>(
        if (isModelReady()) WhisperModelState.Ready else WhisperModelState.NotDownloaded
    )
    val modelState: StateFlow<WhisperModelState> = _modelState.asStateFlow()

    /**
     * Short-circuits, so extraction runs only when no large-enough file is already on disk.
     */
    private fun isModelReady() = (modelFile.exists() && modelFile.length() > 100_000_000L) || tryExtractBundledModel()

    // Copies a model shipped in the app assets, if any, into the model location.
    private fun tryExtractBundledModel(): Boolean {
        return try {
            if (context.assets.list("models")?.contains(modelFile.name) != true) return false
            modelFile.parentFile?.mkdirs()
            val temp = File(modelFile.parentFile, "${modelFile.name}.asset_extract")
            context.assets.open("models/${modelFile.name}").use { input -> 
                temp.outputStream().buffered(8 * 1024).use { input.copyTo(it) } 
            }
            // The copy replaces the real file only when it passes the size check; otherwise the
            // temporary file is removed and the caller sees false.
            if (temp.length() > 100_000_000L && temp.renameTo(modelFile)) true else { temp.delete(); false }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun ensureModelDownloaded(onProgress: (Int) -> Unit = {}): Result<Unit> = withContext(Dispatchers.IO) {
        // The lock keeps concurrent callers from writing the same temporary file or loading the
        // model while it is being replaced.
        modelMutex.withLock {
            if (modelFile.exists() && modelFile.length() > 100_000_000L) {
                _modelState.value = WhisperModelState.Ready
                return@withLock Result.success(Unit)
            }
            if (tryExtractBundledModel()) {
                _modelState.value = WhisperModelState.Ready
                return@withLock Result.success(Unit)
            }

            modelFile.parentFile?.mkdirs()
            val tempFile = File(modelFile.parentFile, "${modelFile.name}.download")
            _modelState.value = WhisperModelState.Downloading(0)

            var connection: HttpURLConnection? = null
            try {
                // A URL stored in settings takes priority over the built-in one.
                connection = (URL(SettingsManager(context).speechModelUrl ?: MODEL_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "PostSpeak-Android/0.1")
                    connect()
                }
                
                val responseCode = connection.responseCode
                // Non-2xx responses are turned into an exception so the catch block records an
                // Error state.
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Model download HTTP error: ${connection.responseCode}")
                }

                // Fall back to an estimated size when the server reports none or too little.
                val totalSize = connection.contentLengthLong.coerceAtLeast(140_000_000L)
                var downloadedSize = 0L
                var lastProgress = 0

                connection.inputStream.use { input ->
                    tempFile.outputStream().buffered(8 * 1024).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedSize += bytesRead
                            // With a reported length of -1 the total becomes 140,000,000, so after
                            // 70,000,000 bytes progress is 7,000,000,000 / 140,000,000 = 50; the
                            // clamp keeps it at 100 if more arrives than estimated.
                            val progress = ((downloadedSize * 100) / totalSize).toInt().coerceIn(0, 100)
                            // State and callback are updated only when the whole-percent value
                            // changes, not on every 64 KiB read.
                            if (progress != lastProgress) {
                                lastProgress = progress
                                _modelState.value = WhisperModelState.Downloading(progress)
                                onProgress(progress)
                            }
                        }
                    }
                }
                
                // A short file is treated as a broken transfer rather than a model.
                if (tempFile.length() < 100_000_000L) {
                    tempFile.delete()
                    throw IllegalStateException("Downloaded model is incomplete.")
                }
                if (tempFile.renameTo(modelFile)) {
                    _modelState.value = WhisperModelState.Ready
                    Result.success(Unit)
                } else {
                    tempFile.delete()
                    throw IllegalStateException("Could not save Whisper model file.")
                }
            } catch (e: Exception) {
                // Any failure, including the checks thrown above, discards the partial file and
                // publishes an Error with the message.
                tempFile.delete()
                _modelState.value = WhisperModelState.Error(e.localizedMessage ?: "Failed to download model")
                Result.failure(e)
            } finally {
                connection?.disconnect()
            }
        }
    }

    suspend fun transcribe(audioFile: File, languageCode: String): Result<String> = withContext(Dispatchers.IO) {
        val ready = ensureModelDownloaded()
        // The download step takes and releases the mutex itself, so it must finish before the lock
        // below is taken; Mutex is not reentrant.
        if (ready.isFailure) return@withContext Result.failure(ready.exceptionOrNull() ?: Exception("Model download error"))
        
        modelMutex.withLock {
            try {
                // The model is loaded once and reused by later calls.
                val model = loadedModel ?: Whisper.loadModel(context, modelFile.absolutePath).also { loadedModel = it }
                val whisperLang = when {
                    languageCode.startsWith("zh") -> "zh"
                    // Examples: "zh-TW" gives "zh", "en-US" gives "en" and "fr" is passed as is.
                    languageCode.contains("-") -> languageCode.split("-")[0]
                    else -> languageCode
                }
                
                val result = Whisper.transcribe(model, audioFile.absolutePath, WhisperConfig(whisperLang, false, 4))
                val text = result.text.trim()
                
                // Output such as "[BLANK_AUDIO]" reduces to "blankaudio" and is reported as a
                // failure, the same as empty text.
                if (text.isBlank() || text.isSilenceMarker()) {
                    throw IllegalStateException("No speech recognized. Please speak closer to microphone.")
                }
                Result.success(text)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    private fun String.isSilenceMarker() = lowercase().replace(Regex("[^a-z]"), "") in SILENCE_MARKERS

    /**
     * Clearing the cached model makes the next transcribe load it again.
     */
    fun release() {
        loadedModel?.let { Whisper.releaseModel(it) }
        loadedModel = null
    }
}
