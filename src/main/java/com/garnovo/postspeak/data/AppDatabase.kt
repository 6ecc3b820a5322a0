package com.garnovo.postspeak.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.garnovo.postspeak.data.dao.PracticeDao
import com.garnovo.postspeak.data.entity.AdaptiveTopicEntity
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.data.entity.PracticeSessionEntity
import com.garnovo.postspeak.data.entity.SavedTopicEntity

@Database(
    entities = [PracticeSessionEntity::class, CorrectionEntity::class, SavedTopicEntity::class, AdaptiveTopicEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun practiceDao(): PracticeDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "postspeak.db")
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
