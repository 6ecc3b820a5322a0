package com.garnovo.postspeak.data.dao

import androidx.room.Embedded
import androidx.room.Relation
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.data.entity.PracticeSessionEntity

data class PracticeSessionWithCorrections(
    @Embedded val session: PracticeSessionEntity,
    @Relation(parentColumn = "id", entityColumn = "sessionId")
    val corrections: List<CorrectionEntity>
)
