/*
 * Shows one recorded take with its correction notices, and routes playback, seeking and deletion
 * through HistoryViewModel. Player state comes in as two collected flows, isPlaying and
 * currentlyPlayingPath, and is narrowed to "this take is playing". That flag keys a polling effect
 * that moves a locally held slider position. The slider, the dialog flags and the drag flag are
 * plain remembered state owned by this composable. Each delete starts as a flag that shows a
 * confirmation dialog, and only the dialog's confirm button calls the view model.
 */
package com.garnovo.postspeak.ui.history

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Detail screen showing a single take's full information:
 * audio controls (including slider), delete options, meta info,
 * and all correction notices from that take.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TakeDetailScreen(
    sessionItem: PracticeSessionWithCorrections,
    viewModel: HistoryViewModel,
    onBack: () -> Unit,
    onSelectNoticeDetail: (CorrectionEntity) -> Unit,
) {
    // System back navigates back via onBack
    BackHandler {
        onBack()
    }
    // Both values are read from sessionItem on every recomposition, so a new sessionItem from the
    // caller replaces everything shown, including after a delete.
    val session = sessionItem.session
    val corrections = sessionItem.corrections

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values update only while the screen is visible.
    val isPlaying by viewModel.isPlaying.collectAsStateWithLifecycle()
    val currentPath by viewModel.currentlyPlayingPath.collectAsStateWithLifecycle()
    // This may be null. In that case isCurrentAudio stays false, the play button does nothing, and
    // the skip and seek handlers never seek.
    val audioFileName = session.audioFileName
    // currentPath holds a full path while the session stores only a file name, so a suffix match
    // decides whether the player is on this take. Audio from another take never counts as playing
    // here, and the skip buttons move only this take's audio.
    val isCurrentAudio = currentPath != null && audioFileName != null && currentPath!!.endsWith(audioFileName)
    // This is true only when the player is running and it is on this take, so playback of another
    // take shows as paused here.
    val isCurrentAudioPlaying = isPlaying && isCurrentAudio

    // These flags use remember rather than rememberSaveable, so an open dialog is lost when the
    // activity is recreated.
    var showDeleteAudioDialog by remember { mutableStateOf(false) }
    var showDeleteEntireTakeDialog by remember { mutableStateOf(false) }

    // Slider state for the listen header
    var sliderPosition by remember { mutableFloatStateOf(0f) }
    // onSliderChange sets this and onSliderChangeFinished clears it. While it is set, the polling
    // loop leaves sliderPosition alone, so the thumb does not jump back under the user's finger.
    var isUserDraggingSlider by remember { mutableStateOf(false) }

    // Poll playback position to keep the slider synced with playback
    // while not being manually dragged by the user.
    LaunchedEffect(isCurrentAudioPlaying) {
        while (isCurrentAudioPlaying) {
            if (!isUserDraggingSlider) {
                val pos = viewModel.currentPlaybackPosition
                val dur = viewModel.playbackDuration
                if (dur > 0) {
                    // The dur > 0 guard avoids dividing by zero before a duration is known. For
                    // example, position 45000 with duration 90000 gives 0.5; coerceIn keeps any
                    // overshoot within 0..1.
                    sliderPosition = (pos.toFloat() / dur).coerceIn(0f, 1f)
                }
            }
            // This sets the slider refresh to five times a second, and it is also the suspension
            // point where cancellation lands.
            delay(200)
        }
        if (!isCurrentAudioPlaying) {
            sliderPosition = 0f
        }
    }

    // The day, the short month name and the hour appear without leading zeros in 24-hour form. The
    // month name follows the device's default locale, and a new formatter is built on every
    // recomposition.
    val dateText = SimpleDateFormat("d MMM yyyy 'at' H:mm", Locale.getDefault()).format(Date(session.createdAt))
    val durationMin = session.durationSeconds / 60
    val durationSec = session.durationSeconds % 60
    // For example, 125 seconds gives 2 and 5, so "2:05". Minutes are not wrapped into hours, so
    // 3700 seconds shows as "61:40".
    val durationText = "%d:%02d".format(durationMin, durationSec)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Take detail",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color(0xFF1C1C1E),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back",
                            tint = Color(0xFF007AFF),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = backgroundSoftBlue,
                ),
            )
        },
        containerColor = backgroundSoftBlue,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Card 1: Listen header with controls
            item {
                Spacer(Modifier.height(15.dp))
                // The review type is pinned to 1 and its change callback ignores input. Skip back
                // clamps at zero, so position 7000 goes to 0. Skip forward clamps at the duration,
                // so 80000 with duration 90000 goes to 90000.
                ListenHeaderCard(
                    dateText = dateText,
                    durationText = durationText,
                    selectedReviewType = 1,
                    onReviewTypeChange = { /* no-op in detail view */ },
                    isPlaying = isCurrentAudioPlaying,
                    onPlayPause = {
                        if (isCurrentAudioPlaying) {
                            // Pausing applies only when this take is the one playing.
                            viewModel.pausePlayback()
                        } else if (audioFileName != null) {
                            // This is reached when this take is paused or another take is playing.
                            // It hands the bare file name to playOrPause, not a full path.
                            viewModel.playOrPause(audioFileName)
                        }
                    },
                    onSkipBack10 = {
                        val newPos = (viewModel.currentPlaybackPosition - 10000).coerceAtLeast(0)
                        if (isCurrentAudio) viewModel.seekTo(newPos)
                    },
                    onSkipForward30 = {
                        val newPos = (viewModel.currentPlaybackPosition + 30000).coerceAtMost(viewModel.playbackDuration)
                        if (isCurrentAudio) viewModel.seekTo(newPos)
                    },
                    showReviewType = false,
                    sliderPosition = sliderPosition,
                    onSliderChange = { pct ->
                        isUserDraggingSlider = true
                        sliderPosition = pct
                    },
                    onSliderChangeFinished = { pct ->
                        isUserDraggingSlider = false
                        sliderPosition = pct
                        if (isCurrentAudioPlaying) {
                            // For example, pct 0.25 with duration 90000 seeks to 22500 ms. When
                            // this take is not playing, the thumb keeps the dropped value but no
                            // seek happens.
                            val targetMs = (pct * viewModel.playbackDuration).toInt()
                            viewModel.seekTo(targetMs)
                        }
                    },
                )
                Spacer(Modifier.height(15.dp))
            }

            // Card 2: Listen again card
            item {
                ListenAgainCard()
                Spacer(Modifier.height(15.dp))
            }

            // Notices header
            item {
                // Only hasMatches depends on the take; the other arguments are fixed for this
                // screen.
                NoticesHeaderCard(
                    hasMatches = corrections.isNotEmpty(),
                    showThena = false,
                    thenaEndTimeMs = 0,
                    pageCount = 1,
                )
            }

            // Correction notices (one per row, no swipe)
            items(corrections.size) { index ->
                val notice = corrections[index]
                // Only the detail tap does anything here. It passes this row's notice up to
                // onSelectNoticeDetail, while the mark-heard and dismiss callbacks are empty.
                NoticeCard(
                    notice = notice,
                    onMarkHeard = { /* no-op in detail view */ },
                    onDismiss = { /* no dismiss in detail view */ },
                    onShowDetail = { onSelectNoticeDetail(notice) },
                    showListenButton = true,
                    canPeek = false,
                )
            }

            // Empty state
            if (corrections.isEmpty()) {
                // This item is added only when there are no corrections. It sits below the notices
                // header, which still receives hasMatches as false.
                item {
                    EmptyStateCard()
                }
            }

            // Neither button deletes anything. Each only raises its dialog flag, and the work
            // happens in the dialog's confirm handler below.
            item {
                Spacer(Modifier.height(24.dp))
                // Delete audio only button
                Button(
                    onClick = { showDeleteAudioDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0x0FF58956).copy(0.5f),
                        contentColor = Color(0xFFC8741A),
                    ),
                ) {
                    Text("Delete audio only", modifier = Modifier.padding(vertical = 14.dp))
                }

                Spacer(Modifier.height(12.dp))

                // Delete entire take button
                Button(
                    onClick = { showDeleteEntireTakeDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFD92D20), // Solid red background
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        "Delete entire take",
                        modifier = Modifier.padding(vertical = 14.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Delete audio only confirmation
    if (showDeleteAudioDialog) {
        // Confirming passes the session id and the possibly null file name to deleteAudioOnly and
        // closes the dialog, but stays on this screen. What changes on screen afterwards depends
        // on the sessionItem the caller supplies.
        AlertDialog(
            onDismissRequest = { showDeleteAudioDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteAudioOnly(session.id, session.audioFileName)
                    showDeleteAudioDialog = false
                }) { Text("Delete", color = Color(0xFFB1262A)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAudioDialog = false }) { Text("Cancel") }
            },
            title = { Text("Delete audio?") },
            text = { Text("This will remove the audio recording but keep the correction notices.") },
        )
    }

    // Delete entire take confirmation
    if (showDeleteEntireTakeDialog) {
        // Confirming asks the view model to delete the session before navigating away with onBack.
        // Tapping outside or Cancel only clears the flag.
        AlertDialog(
            onDismissRequest = { showDeleteEntireTakeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteSession(session.id, session.audioFileName)
                    showDeleteEntireTakeDialog = false
                    onBack() // Navigate back to history list
                }) { Text("Delete", color = Color(0xFFB1262A)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteEntireTakeDialog = false }) { Text("Cancel") }
            },
            title = { Text("Delete entire take?") },
            text = { Text("This will permanently remove the audio recording, transcript, and all correction notices.") },
        )
    }
}
