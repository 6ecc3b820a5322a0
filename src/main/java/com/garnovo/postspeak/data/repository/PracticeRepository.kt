/*
 * Stores and reads practice sessions, their corrections, saved topics and adaptive topics through
 * one DAO taken from the app's shared database instance. List reads return Flows straight from the
 * DAO, and writes are suspend calls. Saving a session inserts the session row first and then its
 * corrections, which are keyed by the session's id. Deleting a session, or only its audio, also
 * removes the matching file under filesDir/recordings.
 */
package com.garnovo.postspeak.data.repository

import android.content.Context

import com.garnovo.postspeak.data.AppDatabase
import com.garnovo.postspeak.data.dao.PracticeDao
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.entity.AdaptiveTopicEntity
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.data.entity.PracticeSessionEntity
import com.garnovo.postspeak.data.entity.SavedTopicEntity
import com.garnovo.postspeak.service.ai.ReviewSuggestion

import java.io.File

import kotlinx.coroutines.flow.Flow

import org.json.JSONArray

class PracticeRepository(context: Context) {
    /**
     * The application context is passed so the database instance holds no shorter-lived context
     * such as an Activity.
     */
    private val db = AppDatabase.getInstance(context.applicationContext)
    private val dao: PracticeDao = db.practiceDao()

    fun getAllSessions(): Flow<List<PracticeSessionWithCorrections>> {
        return dao.getAllSessionsWithCorrections()
    }

    suspend fun getSession(sessionId: String): PracticeSessionWithCorrections? {
        return dao.getSessionWithCorrections(sessionId)
    }

    suspend fun saveSessionWithCorrections(
        transcript: String,
        durationSeconds: Int,
        audioFileName: String?,
        topicTitle: String?,
        targetLanguage: String,
        nativeLanguage: String,
        suggestions: List<ReviewSuggestion>
    ): PracticeSessionEntity {
        val session = PracticeSessionEntity(
            transcript = transcript,
            durationSeconds = durationSeconds,
            audioFileName = audioFileName,
            topicTitle = topicTitle,
            targetLanguage = targetLanguage,
            nativeLanguage = nativeLanguage
        )
        // The id is never passed here, so it comes from the entity's own default and is already
        // known before the corrections below are built.
        dao.insertSession(session)

        // Each suggestion becomes one correction row, and its practice examples are stored as a
        // JSON array string.
        val corrections = suggestions.map { suggestion ->
            CorrectionEntity(
                sessionId = session.id,
                original = suggestion.original,
                suggested = suggestion.suggested,
                explanation = suggestion.explanation,
                category = suggestion.category,
                practiceExamplesJson = JSONArray(suggestion.practiceExamples).toString(),
                contextSentence = suggestion.contextSentence
            )
        }

        // With no suggestions, the insert call is skipped and the session is saved without
        // corrections.
        if (corrections.isNotEmpty()) {
            dao.insertCorrections(corrections)
        }
        return session
    }

    suspend fun deleteSession(sessionId: String, audioFileName: String?, context: Context) {
        dao.deleteSession(sessionId)
        if (audioFileName != null) {
            // The path must match where recordings are written:
            // filesDir/recordings/<audioFileName>.
            val f = File(context.filesDir, "recordings/$audioFileName")
            if (f.exists()) {
                f.delete()
            }
        }
    }

    suspend fun deleteAudioOnly(sessionId: String, audioFileName: String?, context: Context) {
        // The session row stays and only its audio reference is cleared, and then the recording
        // file is removed.
        dao.clearSessionAudio(sessionId)
        if (audioFileName != null) {
            val f = File(context.filesDir, "recordings/$audioFileName")
            if (f.exists()) {
                f.delete()
            }
        }
    }

    fun getAllTopics(): Flow<List<SavedTopicEntity>> {
        return dao.getAllTopics()
    }

    suspend fun insertTopic(title: String, prompt: String) {
        // For a blank title, the first prompt line is cut to 25 characters, so "Describe your
        // weekend plans in detail" becomes "Describe your weekend pla". An empty or blank first
        // line falls back to "Custom Topic".
        val defaultTitle = if (title.isBlank()) {
            prompt.lines().firstOrNull()?.take(25)?.takeIf { it.isNotBlank() } ?: "Custom Topic"
        } else {
            title
        }
        dao.insertTopic(SavedTopicEntity(title = defaultTitle, promptContent = prompt))
    }

    suspend fun deleteTopic(topic: SavedTopicEntity) {
        dao.deleteTopic(topic)
    }

    fun getActiveAdaptiveTopics(): Flow<List<AdaptiveTopicEntity>> {
        return dao.getActiveAdaptiveTopics()
    }

    suspend fun getAllAdaptiveTopics(): List<AdaptiveTopicEntity> {
        return dao.getAllAdaptiveTopics()
    }

    suspend fun insertAdaptiveTopics(topics: List<AdaptiveTopicEntity>) {
        dao.insertAdaptiveTopics(topics)
    }

    /**
     * The topic is chosen by its title rather than its id, unlike dismissAdaptiveTopic below.
     */
    suspend fun markAdaptiveTopicUsed(title: String) {
        dao.markAdaptiveTopicUsed(title)
    }

    suspend fun dismissAdaptiveTopic(id: String) {
        dao.dismissAdaptiveTopic(id)
    }

    suspend fun deleteAdaptiveTopics(topics: List<AdaptiveTopicEntity>) {
        dao.deleteAdaptiveTopics(topics)
    }
}
