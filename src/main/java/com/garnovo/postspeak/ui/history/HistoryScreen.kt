package com.garnovo.postspeak.ui.history

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textMuted
import com.garnovo.postspeak.ui.theme.textNavyDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    onViewDetails: (PracticeSessionWithCorrections) -> Unit
) {
    val sessions = viewModel.sessions.collectAsStateWithLifecycle()
    val isPlaying = viewModel.isPlaying.collectAsStateWithLifecycle()
    val currentlyPlayingPath = viewModel.currentlyPlayingPath.collectAsStateWithLifecycle()
    val header = remember(sessions) { HistoryHeaderContent(sessions) }
    val list = sessions.value
    val itemContent = HistoryItemContent(list, onViewDetails, viewModel, isPlaying, currentlyPlayingPath)
    val keyAt = ItemsKeyAt({ (it as PracticeSessionWithCorrections).session.id }, list)

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item { with(header) { Content() } }
        if (list.isEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.history_empty_title), color = textNavyDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.history_empty_subtitle), color = textMuted, fontSize = 14.sp)
                }
            }
        }
        items(
            list.size,
            key = { index -> keyAt(index)!! },
            contentType = ItemsContentTypeAt(ItemsDefaultContentType, list)
        ) { index -> with(itemContent) { Content(index) } }
    }
}

/** One take: date, duration, topic, transcript excerpt, notice count, play/pause and delete. */
@Composable
fun HistorySessionCard(
    item: PracticeSessionWithCorrections,
    isPlaying: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit,
    onDelete: () -> Unit
) {
    val session = item.session
    var confirmDelete by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect).border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    SimpleDateFormat("d MMM yyyy, H:mm", Locale.getDefault()).format(Date(session.createdAt)) +
                        " · %d:%02d".format(session.durationSeconds / 60, session.durationSeconds % 60),
                    color = textMuted,
                    fontSize = 12.sp
                )
                session.topicTitle?.let { Text(it, color = textNavyDark, fontWeight = FontWeight.Bold) }
                Text(session.transcript, color = textNavyDark, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${item.corrections.size} ${stringResource(R.string.history_notices)}", color = textMuted, fontSize = 12.sp)
            }
            if (session.audioFileName != null) {
                IconButton(onClick = onPlay) { PlayPauseIcon(isPlaying).Content() }
            }
            IconButton(onClick = { confirmDelete = true }) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.history_delete_take), tint = textMuted)
            }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text(stringResource(R.string.history_delete_take), color = noticeRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.dialog_cancel)) }
            },
            title = { Text(stringResource(R.string.history_delete_confirm_title)) },
            text = { Text(stringResource(R.string.history_delete_confirm_msg)) }
        )
    }
}
