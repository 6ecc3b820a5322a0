package com.garnovo.postspeak.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.ui.history.PlayPauseIcon
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textMuted
import com.garnovo.postspeak.ui.theme.textNavyDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun HomeCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth().border(1.dp, cardStroke, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

@Composable
fun FinishFirstTakeCard(habitTitle: String, onClick: () -> Unit) {
    HomeCard {
        Text(stringResource(R.string.home_first_take_badge), color = brandBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.home_no_sessions_title), color = textNavyDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(habitTitle, color = textMuted, fontSize = 14.sp)
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) {
            Text(stringResource(R.string.home_start_first_take))
        }
    }
}

@Composable
fun StartSpeakingCard(onClick: () -> Unit) {
    HomeCard {
        Text(stringResource(R.string.home_speak_freely), color = textNavyDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.home_start_hint), color = textMuted, fontSize = 14.sp)
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = brandBlue)) {
            Text(stringResource(R.string.home_start_speaking))
        }
    }
}

/** One notice: what was said, the better form, and re-speak. */
@Composable
fun NoticeItemCard(correction: CorrectionEntity, onClick: () -> Unit, onReSpeak: () -> Unit) {
    HomeCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.home_original), color = textMuted, fontSize = 11.sp)
                NoticeOriginalText(correction, if (correction.category == "wrong") noticeRed else brandBlue)
                Text(stringResource(R.string.home_better), color = textMuted, fontSize = 11.sp)
                NoticeSuggestedText(correction)
            }
            IconButton(onClick = onReSpeak) { NoticeReSpeakIcon(brandBlue) }
        }
    }
}

/** Recent takes, each with play/pause of its audio. */
@Composable
fun ThenNowSectionCard(
    sessions: List<PracticeSessionWithCorrections>,
    onPlay: (String?) -> Unit,
    isPlaying: Boolean,
    currentPlayingFileName: String?
) {
    HomeCard {
        sessions.take(3).forEach { item ->
            val session = item.session
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        SimpleDateFormat("d MMM, H:mm", Locale.getDefault()).format(Date(session.createdAt)),
                        color = textMuted,
                        fontSize = 12.sp
                    )
                    Text(
                        session.topicTitle ?: session.transcript,
                        color = textNavyDark,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (session.audioFileName != null) {
                    IconButton(onClick = { onPlay(session.audioFileName) }) {
                        PlayPauseIcon(isPlaying && currentPlayingFileName == session.audioFileName).Content()
                    }
                }
            }
        }
    }
}
