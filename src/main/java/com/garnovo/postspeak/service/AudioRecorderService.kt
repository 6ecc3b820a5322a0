/*
 * Records 16 kHz mono 16-bit microphone audio to a raw PCM file in the cache directory on a
 * background thread, then turns it into a WAV file under filesDir/recordings. startRecording must
 * come before stopRecording: the first sets up the recorder, the file and the shared isRecording
 * flag, and the second clears the flag, waits for the writer thread and builds the WAV. The result
 * is kept only if it is long and loud enough, judged by the stats that readWaveStats takes from
 * the written file. Every failure is returned as Result.failure, not thrown.
 */
package com.garnovo.postspeak.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AudioRecorderService(private val context: Context) {
    private var recorder: AudioRecord? = null
    private var pcmFile: File? = null
    /**
     * Shared between the caller's thread and the writer thread; clearing it is what ends the
     * writer's read loop.
     */
    private val isRecording = AtomicBoolean(false)
    private var recordingThread: Thread? = null

    /**
     * Mirrors isRecording for observers and is set at the same points.
     */
    private val _isRecordingFlow = MutableStateFlow(false)
    val isRecordingFlow: StateFlow<Boolean> = _isRecordingFlow

    companion object {
        const val SAMPLE_RATE = 16000
        private const val MIN_SPEECH_RMS = 160.0
        private const val MIN_SPEECH_PEAK = 500
    }

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun startRecording(): Result<Unit> {
        if (isRecording.get()) {
            return Result.failure(IllegalStateException("Already recording"))
        }

        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat)

        if (minBufferSize <= 0) {
            return Result.failure(
                IllegalStateException("Microphone recording not supported on this device")
            )
        }

        // At least 32,000 bytes, which is one second of audio at 16,000 samples × 2 bytes.
        val bufferSize = maxOf(minBufferSize, SAMPLE_RATE * 2)

        val cacheDir = context.cacheDir
        val newPcmFile = File(cacheDir, "take-${System.currentTimeMillis()}.pcm")

        return try {
            val newRecorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                channelConfig,
                audioFormat,
                bufferSize
            )

            if (newRecorder.state != AudioRecord.STATE_INITIALIZED) {
                newRecorder.release()
                return Result.failure(IllegalStateException("Microphone could not be initialized"))
            }

            // These fields are set only after the recorder is initialized, so a failed start
            // leaves no stale file or recorder behind.
            pcmFile = newPcmFile
            recorder = newRecorder
            newRecorder.startRecording()
            isRecording.set(true)
            _isRecordingFlow.value = true

            // Reads until isRecording turns false; the stream is closed by use when the loop ends,
            // so the PCM file is complete once the thread has finished.
            recordingThread = Thread {
                val buffer = ByteArray(bufferSize)
                FileOutputStream(newPcmFile).buffered().use { output ->
                    while (isRecording.get()) {
                        val count = newRecorder.read(buffer, 0, buffer.size)
                        if (count > 0) {
                            output.write(buffer, 0, count)
                        }
                    }
                }
            }.apply { start() }

            Result.success(Unit)
        } catch (e: Exception) {
            isRecording.set(false)
            _isRecordingFlow.value = false
            recorder?.release()
            recorder = null
            Result.failure(e)
        }
    }

    fun stopRecording(): Result<File> {
        // Only one caller can move the flag from true to false, so a second or concurrent stop
        // gets "Not recording".
        if (!isRecording.compareAndSet(true, false)) {
            return Result.failure(IllegalStateException("Not recording"))
        }

        _isRecordingFlow.value = false

        try {
            recorder?.stop()
        } catch (ignored: Throwable) {}

        recorder?.release()
        recorder = null

        // Wait for recording thread to finish
        recordingThread?.join(3000)
        recordingThread = null

        val pcm = pcmFile ?: return Result.failure(IllegalStateException("No recorded PCM audio file found"))

        // Fewer than 32,000 bytes means less than one second of audio.
        if (pcm.length() < SAMPLE_RATE * 2L) {
            pcm.delete()
            return Result.failure(
                IllegalStateException("Recording was too short. Speak for at least one second.")
            )
        }

        val wavDir = File(context.filesDir, "recordings")
        wavDir.mkdirs()
        val wavFile = File(wavDir, "take-${System.currentTimeMillis()}.wav")

        try {
            writeWave(pcm, wavFile)
            pcm.delete()
            val stats = readWaveStats(wavFile)

            // All three checks must pass: a recording of 0.8 s or more with RMS 160 and peak 500
            // is kept, and one with peak 499 is deleted.
            return if (stats.durationSeconds < 0.8 || stats.rms < MIN_SPEECH_RMS || stats.peak < MIN_SPEECH_PEAK) {
                wavFile.delete()
                Result.failure(
                    IllegalStateException("Could not detect clear speech. Please speak closer to the mic.")
                )
            } else {
                Result.success(wavFile)
            }
        } catch (e: Exception) {
            pcm.delete()
            wavFile.delete()
            return Result.failure(e)
        }
    }

    /**
     * Writes the standard 44-byte PCM WAV header, then copies the raw samples after it.
     */
    private fun writeWave(pcm: File, wav: File) {
        // The cap keeps the size in an Int and stops 36 + dataBytes in the RIFF size from
        // overflowing.
        val dataBytes = minOf(pcm.length(), 0x7ffff000L).toInt()
        RandomAccessFile(wav, "rw").use { out ->
            out.setLength(0)
            out.writeBytes("RIFF")
            out.writeIntLE(36 + dataBytes)
            out.writeBytes("WAVE")
            out.writeBytes("fmt ")
            out.writeIntLE(16)
            out.writeShortLE(1)
            out.writeShortLE(1)
            out.writeIntLE(SAMPLE_RATE)
            // Byte rate is 16,000 samples × 1 channel × 2 bytes = 32,000; block align (next line
            // but one) is 2 bytes per frame.
            out.writeIntLE(SAMPLE_RATE * 2)
            out.writeShortLE(2)
            out.writeShortLE(16)
            out.writeBytes("data")
            out.writeIntLE(dataBytes)
            pcm.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var remaining = dataBytes
                while (remaining > 0) {
                    val count = input.read(buffer, 0, minOf(buffer.size, remaining))
                    // Stops early at end of file, so the header can claim more bytes than were
                    // copied.
                    if (count < 0) break
                    out.write(buffer, 0, count)
                    remaining -= count
                }
            }
        }
    }

    /**
     * Computes the absolute peak and the RMS over every 16-bit sample after the header, and the
     * duration from the file size.
     */
    private fun readWaveStats(file: File): AudioStats {
        var peak = 0
        var sumSquares = 0.0
        var sampleCount = 0L
        BufferedInputStream(file.inputStream()).use { input ->
            var skipped = 0
            // skip may return fewer bytes than asked, so it loops until all 44 header bytes are
            // passed or nothing more can be skipped.
            while (skipped < 44) {
                val count = input.skip((44 - skipped).toLong()).toInt()
                if (count <= 0) break
                skipped += count
            }
            val buffer = ByteArray(64 * 1024)
            // Holds the byte left over when a read ends on an odd count; it becomes the low byte
            // of the next sample, joined with the first byte of the following read.
            var pendingHigh = -1
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break

                var index = 0
                if (pendingHigh >= 0 && count > 0) {
                    val sample = signedPcm16(pendingHigh, buffer[0].toInt() and 0xff)
                    peak = maxOf(peak, abs(sample))
                    sumSquares += sample.toDouble() * sample
                    sampleCount++
                    pendingHigh = -1
                    index = 1
                }

                while (index + 1 < count) {
                    val sample = signedPcm16(buffer[index].toInt() and 0xff, buffer[index + 1].toInt() and 0xff)
                    peak = maxOf(peak, abs(sample))
                    sumSquares += sample.toDouble() * sample
                    sampleCount++
                    index += 2
                }
                if (index < count) {
                    pendingHigh = buffer[index].toInt() and 0xff
                }
            }
        }
        // For example, a 48,044-byte file gives 48,000 / 32,000 = 1.5 seconds.
        val duration = (file.length() - 44).coerceAtLeast(0L).toDouble() / (SAMPLE_RATE * 2)
        // Zero samples give an RMS of 0 rather than dividing by zero.
        val rms = if (sampleCount == 0L) 0.0 else sqrt(sumSquares / sampleCount)
        return AudioStats(duration, rms, peak)
    }

    /**
     * Writes the least significant byte first, as WAV headers require.
     */
    private fun RandomAccessFile.writeIntLE(value: Int) {
        write(value and 0xff)
        write((value shr 8) and 0xff)
        write((value shr 16) and 0xff)
        write((value shr 24) and 0xff)
    }

    private fun RandomAccessFile.writeShortLE(value: Int) {
        write(value and 0xff)
        write((value shr 8) and 0xff)
    }

    /**
     * Joins two little-endian bytes and sign-extends them: 0xFF, 0xFF gives 0xFFFF = 65,535, which
     * becomes -1, and 0x00, 0x80 gives -32,768.
     */
    private fun signedPcm16(low: Int, high: Int): Int {
        val value = low or (high shl 8)
        return if (value >= 0x8000) value - 0x10000 else value
    }
}
