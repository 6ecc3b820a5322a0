package com.garnovo.postspeak.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.garnovo.postspeak.data.entity.AdaptiveTopicEntity
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.data.entity.PracticeSessionEntity
import com.garnovo.postspeak.data.entity.SavedTopicEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PracticeDao {
    // Newest first, so Home's latest notices come from the latest takes.
    @Transaction
    @Query("SELECT * FROM practice_sessions ORDER BY createdAt DESC")
    fun getAllSessionsWithCorrections(): Flow<List<PracticeSessionWithCorrections>>

    @Transaction
    @Query("SELECT * FROM practice_sessions WHERE id = :sessionId")
    suspend fun getSessionWithCorrections(sessionId: String): PracticeSessionWithCorrections?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: PracticeSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCorrections(corrections: List<CorrectionEntity>)

    // Corrections go with their session through the foreign key's cascade.
    @Query("DELETE FROM practice_sessions WHERE id = :sessionId")
    suspend fun deleteSession(sessionId: String)

    @Query("UPDATE practice_sessions SET audioFileName = NULL WHERE id = :sessionId")
    suspend fun clearSessionAudio(sessionId: String)

    @Query("SELECT * FROM saved_topics ORDER BY createdAt DESC")
    fun getAllTopics(): Flow<List<SavedTopicEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTopic(topic: SavedTopicEntity)

    @Delete
    suspend fun deleteTopic(topic: SavedTopicEntity)

    @Query("SELECT * FROM adaptive_topics WHERE isUsed = 0 AND isDismissed = 0 ORDER BY createdAt")
    fun getActiveAdaptiveTopics(): Flow<List<AdaptiveTopicEntity>>

    @Query("SELECT * FROM adaptive_topics")
    suspend fun getAllAdaptiveTopics(): List<AdaptiveTopicEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAdaptiveTopics(topics: List<AdaptiveTopicEntity>)

    @Query("UPDATE adaptive_topics SET isUsed = 1 WHERE title = :title")
    suspend fun markAdaptiveTopicUsed(title: String)

    @Query("UPDATE adaptive_topics SET isDismissed = 1 WHERE id = :id")
    suspend fun dismissAdaptiveTopic(id: String)

    @Delete
    suspend fun deleteAdaptiveTopics(topics: List<AdaptiveTopicEntity>)
}
