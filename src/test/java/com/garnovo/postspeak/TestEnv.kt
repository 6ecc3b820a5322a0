package com.garnovo.postspeak

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.garnovo.postspeak.data.AppDatabase
import com.garnovo.postspeak.service.AppUpdateManager
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.SpeechModelService
import com.garnovo.postspeak.stubs.WorkerStub
import java.io.File
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowAudioRecord

/** Each Robolectric test gets a new application: the per-process singletons start anew. */
object TestEnv {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun resetSingletons() {
        listOf(
            AppDatabase::class.java to "INSTANCE",
            AudioSessionService::class.java to "INSTANCE",
            SpeechModelService::class.java to "instance",
            MainlandAuthManager::class.java to "instance",
            AppUpdateManager::class.java to "instance",
            // AndroidX keeps the first Application in its view-model factory.
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
        ).forEach { (type, name) ->
            val field = type.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as? AppDatabase)?.close()
            field.set(null, null)
        }
    }

    /** Points the service addresses and the model download at the stand-in. */
    fun useStub(stub: WorkerStub) {
        context.getSharedPreferences("postspeak_settings", Context.MODE_PRIVATE).edit()
            .putString("worker_url_asia", stub.baseUrl)
            .putString("worker_url_global", stub.baseUrl)
            .putString("speech_model_url", "${stub.baseUrl}/models/ggml-base.bin")
            .commit()
    }

    /** The lifetime unlock, set by test code alone. */
    fun unlockLifetime() {
        context.getSharedPreferences("postspeak_billing", Context.MODE_PRIVATE).edit().putBoolean("lifetime_unlocked", true).commit()
    }

    /** Starts the stand-in and points the settings at it, then runs [prepare], before the rules inside it. */
    fun stubRule(stub: WorkerStub, prepare: () -> Unit = {}) = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                stub.start()
                useStub(stub)
                prepare()
                base.evaluate()
            }
        }
    }

    /** Waits in real time: Robolectric's compose clock runs ahead of the threads doing the work. */
    fun ComposeTestRule.waitUntilReal(timeoutMillis: Long, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Condition still not met after $timeoutMillis ms" }
            Thread.sleep(50)
            waitForIdle()
        }
    }

    /** Scrolls the screen's list to the node with [text] and taps it. */
    fun ComposeTestRule.clickInList(text: String) {
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        onNodeWithText(text).performClick()
    }

    fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long) = waitUntilReal(timeoutMillis) {
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    fun ComposeTestRule.waitForNoText(text: String, timeoutMillis: Long) = waitUntilReal(timeoutMillis) {
        onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Speech for the microphone: espeak-ng's voice as 16 kHz mono 16-bit PCM. */
    fun spokenPcm(text: String): ByteArray {
        val raw = File.createTempFile("say", ".wav")
        val wav = File.createTempFile("say16", ".wav")
        check(ProcessBuilder("espeak-ng", "-v", "en-us", "-s", "130", "-w", raw.path, text).start().waitFor() == 0)
        check(ProcessBuilder("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path).start().waitFor() == 0)
        return wav.readBytes().copyOfRange(44, wav.length().toInt())
    }

    /** Feeds [pcm] to Robolectric's AudioRecord; the answer tells whether all of it was read. */
    fun feedMicrophone(pcm: ByteArray): () -> Boolean {
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val count = minOf(sizeInBytes, pcm.size - position)
                if (count <= 0) { Thread.sleep(10); return 0 }
                System.arraycopy(pcm, position, audioData, offsetInBytes, count)
                position += count
                return count
            }
        })
        return { position >= pcm.size }
    }
}
