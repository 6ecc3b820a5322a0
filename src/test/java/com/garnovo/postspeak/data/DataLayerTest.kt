/*
 * Tests PracticeRepository and SettingsManager against the app's real Room database, files
 * directory and shared preferences under Robolectric. setUp builds a repository on the test's
 * fresh application, and tearDown resets the singletons so the next test opens a new database. The
 * tests cover a take's corrections and its two delete paths, the title drawn from a prompt, which
 * adaptive topics stay active, and settings read back by a second manager.
 */
package com.garnovo.postspeak.data

import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.data.entity.AdaptiveTopicEntity
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.ai.ReviewSuggestion
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var repository: PracticeRepository

    @Before fun setUp() { repository = PracticeRepository(TestEnv.context) }
    @After fun tearDown() = TestEnv.resetSingletons()

    /**
     * Saves a take with two suggestions and returns the saved session. It then writes a
     * one-character file under recordings so the delete checks can see that the audio really goes;
     * the file is written after the save.
     */
    private suspend fun saveTake(fileName: String) = repository.saveSessionWithCorrections(
        "i goes there there", 5, fileName, "Topic", "en", "zh-Hans",
        listOf(
            ReviewSuggestion("i goes", "I go", "Verb form", "wrong", practiceExamples = listOf("I go home.")),
            ReviewSuggestion("there there", "there", "Repeated", "unnatural"),
        )
    ).also { File(TestEnv.context.filesDir, "recordings").mkdirs(); File(TestEnv.context.filesDir, "recordings/$fileName").writeText("x") }

    @Test
    fun takesKeepTheirCorrectionsUntilDeleted() = runBlocking {
        val kept = saveTake("a.wav")
        val gone = saveTake("b.wav")
        val all = repository.getAllSessions().first()
        assertEquals(2, all.size)
        assertEquals(setOf("I go", "there"), all.first { it.session.id == kept.id }.corrections.map { it.suggested }.toSet())
        // Practice examples are stored as JSON array text on the correction row.
        assertEquals("[\"I go home.\"]", all.first { it.session.id == kept.id }.corrections.first { it.suggested == "I go" }.practiceExamplesJson)

        // Deleting only the audio clears audioFileName and removes the file, but both corrections
        // stay.
        repository.deleteAudioOnly(kept.id, "a.wav", TestEnv.context)
        val audioless = repository.getSession(kept.id)!!
        assertNull(audioless.session.audioFileName)
        assertEquals(2, audioless.corrections.size)
        assertFalse(File(TestEnv.context.filesDir, "recordings/a.wav").exists())

        repository.deleteSession(gone.id, "b.wav", TestEnv.context)
        assertNull(repository.getSession(gone.id))
        assertFalse(File(TestEnv.context.filesDir, "recordings/b.wav").exists())
        // A raw count on the corrections table shows the deleted take's rows are gone from
        // storage, not merely absent from getSession.
        val left = AppDatabase.getInstance(TestEnv.context).openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM corrections WHERE sessionId = ?", arrayOf(gone.id)).use { it.moveToFirst(); it.getInt(0) }
        assertEquals(0, left)
    }

    @Test
    fun blankTopicTitleBecomesThePromptsFirstLineCut() = runBlocking {
        repository.insertTopic("  ", "Describe your favourite holiday\nand why")
        // The title is cut to 25 characters of the first line: "Describe your favourite h" is
        // exactly 25, and the second line never appears.
        assertEquals("Describe your favourite h", repository.getAllTopics().first().single().title)
    }

    @Test
    fun usedAndDismissedTopicsLeaveTheActivePool() = runBlocking {
        fun topic(id: String) = AdaptiveTopicEntity(id, "expand", "T$id", "P", "", "d", "describe", 2, "[]", "[]", 2)
        repository.insertAdaptiveTopics(listOf(topic("1"), topic("2"), topic("3")))
        // markAdaptiveTopicUsed is given a title (T1) while dismissAdaptiveTopic is given an id
        // (2). Topic 3 is untouched and is the only one left active.
        repository.markAdaptiveTopicUsed("T1")
        repository.dismissAdaptiveTopic("2")
        assertEquals(listOf("3"), repository.getActiveAdaptiveTopics().first().map { it.id })
        // Used and dismissed topics are still stored: all three remain in getAllAdaptiveTopics.
        assertEquals(3, repository.getAllAdaptiveTopics().size)
    }

    @Test
    fun settingsSurviveANewManager() {
        val first = SettingsManager(TestEnv.context)
        // A fresh preferences file yields en as the target language and zh-Hans as the native one.
        assertEquals("en", first.targetLanguage)
        assertEquals("zh-Hans", first.nativeLanguage)
        first.targetLanguage = "es"
        first.workerServerRegion = "global"
        val id = first.installationId
        val second = SettingsManager(TestEnv.context)
        assertEquals("es", second.targetLanguage)
        // The second manager reads the same preferences. The stored region global yields
        // GLOBAL_WORKER_URL, and the installation id made by the first manager comes back
        // unchanged.
        assertEquals(SettingsManager.GLOBAL_WORKER_URL, second.currentWorkerBaseURL)
        assertEquals(id, second.installationId)
        assertTrue(id.isNotBlank())
    }
}
