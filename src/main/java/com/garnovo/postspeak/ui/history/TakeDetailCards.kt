package com.garnovo.postspeak.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.noticeGreen
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textMuted
import com.garnovo.postspeak.ui.theme.textNavyDark

@Composable
private fun DetailCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/** Date and duration, then the player: back 10 s, play/pause, forward 30 s and a seek slider. */
@Composable
fun ListenHeaderCard(
    dateText: String,
    durationText: String,
    selectedReviewType: Int,
    onReviewTypeChange: (Int) -> Unit,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSkipBack10: () -> Unit,
    onSkipForward30: () -> Unit,
    showReviewType: Boolean,
    sliderPosition: Float,
    onSliderChange: (Float) -> Unit,
    onSliderChangeFinished: (Float) -> Unit,
) {
    DetailCard {
        Text(dateText, color = textNavyDark, fontWeight = FontWeight.Bold)
        Text(durationText, color = textMuted, fontSize = 13.sp)
        if (showReviewType) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(R.string.respeak_original, R.string.respeak_polished).forEachIndexed { index, label ->
                    FilterChip(
                        selected = selectedReviewType == index,
                        onClick = { onReviewTypeChange(index) },
                        label = { Text(stringResource(label)) }
                    )
                }
            }
        }
        // The value the Slider last reported: a tap ends before this card is composed again.
        val reported = remember(sliderPosition) { mutableFloatStateOf(sliderPosition) }
        Slider(
            value = sliderPosition,
            onValueChange = { reported.floatValue = it; onSliderChange(it) },
            onValueChangeFinished = { onSliderChangeFinished(reported.floatValue) }
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onSkipBack10) { Icon(Icons.Default.Replay10, "Back 10 seconds", tint = brandBlue) }
            IconButton(onClick = onPlayPause) { PlayPauseIcon(isPlaying).Content() }
            IconButton(onClick = onSkipForward30) { Icon(Icons.Default.Forward30, "Forward 30 seconds", tint = brandBlue) }
        }
    }
}

@Composable
fun ListenAgainCard() {
    DetailCard {
        Text("Listen again", color = textNavyDark, fontWeight = FontWeight.Bold)
        Text("Play the take and notice what you would say differently now.", color = textMuted, fontSize = 13.sp)
    }
}

@Composable
fun NoticesHeaderCard(hasMatches: Boolean, showThena: Boolean, thenaEndTimeMs: Int, pageCount: Int) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(R.string.notice_section_header), color = textNavyDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (showThena) {
            Text("%d:%02d".format(thenaEndTimeMs / 60000, thenaEndTimeMs / 1000 % 60), color = textMuted)
        }
        if (hasMatches && pageCount > 1) Text("1 / $pageCount", color = textMuted)
    }
}

/** One notice of the take; tapping it opens the notice detail. */
@Composable
fun NoticeCard(
    notice: CorrectionEntity,
    onMarkHeard: () -> Unit,
    onDismiss: () -> Unit,
    onShowDetail: () -> Unit,
    showListenButton: Boolean,
    canPeek: Boolean,
) {
    var peeked by remember { mutableStateOf(!canPeek) }
    DetailCard(Modifier.padding(bottom = 10.dp).clickable(onClick = onShowDetail)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                notice.original,
                color = noticeRed,
                textDecoration = TextDecoration.LineThrough,
                modifier = Modifier.weight(1f)
            )
            if (canPeek) IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = textMuted) }
        }
        if (peeked) {
            Text(notice.suggested, color = noticeGreen, fontWeight = FontWeight.Bold)
            Text(notice.explanation, color = textMuted, fontSize = 13.sp)
        } else {
            TextButton(onClick = { peeked = true }) { Text(stringResource(R.string.notice_better_label)) }
        }
        if (showListenButton) {
            TextButton(onClick = {
                onMarkHeard()
                onShowDetail()
            }) { Text(stringResource(R.string.notice_play_snippet)) }
        }
    }
}

@Composable
fun EmptyStateCard() {
    DetailCard {
        Text(stringResource(R.string.record_no_notices), color = textMuted)
    }
}
