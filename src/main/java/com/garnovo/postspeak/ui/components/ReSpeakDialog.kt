package com.garnovo.postspeak.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.ui.theme.ParrotSpacing
import com.garnovo.postspeak.ui.theme.getAccentTeal
import com.garnovo.postspeak.ui.theme.getCardBackground
import com.garnovo.postspeak.ui.theme.getErrorColor
import com.garnovo.postspeak.ui.theme.getTextPrimary
import com.garnovo.postspeak.ui.theme.getTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Dialog for re-recording the spoken audio of one correction. It moves through three stages:
 * record, recording, then review with playback and delete.
 */
@Composable
fun ReSpeakDialog(
    correction: CorrectionEntity,
    onDismiss: () -> Unit,
    onSaveReSpoken: (String) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one service handle across recompositions instead of calling getInstance on
    // every recomposition.
    val audioSession = remember { AudioSessionService.getInstance(context) }
    // These three values pick the panel shown below. No recording and no file shows the record
    // button, recording shows the indicator, and a file shows the playback controls.
    var isRecording by remember { mutableStateOf(false) }
    var recordedFile by remember { mutableStateOf<File?>(null) }
    var isPlaying by remember { mutableStateOf(false) }

    // Release any active recording or playback when the dialog leaves composition
    DisposableEffect(Unit) {
        // Each release is guarded so only a recording or playback that is still active gets
        // stopped when the dialog closes.
        onDispose {
            if (audioSession.isRecording) {
                audioSession.cancelRecording()
            }
            if (audioSession.isPlaying) {
                audioSession.stopPlayback()
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = getCardBackground()
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(ParrotSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(ParrotSpacing.lg)
            ) {
                Text(
                    text = "Re-Speak Correction",
                    style = MaterialTheme.typography.titleLarge,
                    color = getTextPrimary()
                )

                // Shows the original segment so the user knows which text to say again.
                Text(
                    text = "Original: \"${correction.originalSegment}\"",
                    style = MaterialTheme.typography.bodyMedium,
                    color = getTextSecondary()
                )

                if (!isRecording && recordedFile == null) {
                    Button(
                        onClick = {
                            isRecording = true
                            CoroutineScope(Dispatchers.IO).launch {
                                // startRecording runs on the IO dispatcher. When it returns, the
                                // recording flag is cleared and the returned file picks the next
                                // panel. If no file comes back, the record button shows again.
                                val file = audioSession.startRecording()
                                recordedFile = file
                                isRecording = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Record Correction")
                    }
                } else if (isRecording) {
                    // An error-tinted card with a filled dot marks a recording in progress.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = getErrorColor().copy(alpha = 0.1f)
                        ),
                        border = BorderStroke(1.dp, getErrorColor())
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(ParrotSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            androidx.compose.foundation.layout.Spacer(
                                modifier = Modifier
                                    .size(12.dp)
                                    .background(getErrorColor(), shape = androidx.compose.foundation.shape.CircleShape)
                            )
                            Text(
                                text = "Recording...",
                                color = getErrorColor(),
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        }
                    }
                } else if (recordedFile != null) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = getAccentTeal().copy(alpha = 0.1f)
                        )
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(ParrotSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both branches make the same togglePlayback call. Only the local
                            // isPlaying flag differs, and that flag drives the pause or play icon.
                            IconButton(onClick = {
                                if (isPlaying) {
                                    audioSession.togglePlayback(recordedFile)
                                    isPlaying = false
                                } else {
                                    audioSession.togglePlayback(recordedFile)
                                    isPlaying = true
                                }
                            }) {
                                Icon(
                                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = null
                                )
                            }
                            Text(
                                text = "Recording ready",
                                modifier = Modifier.weight(1f),
                                color = getAccentTeal()
                            )
                            // Clearing the reference returns the dialog to the record button and
                            // disables Save.
                            IconButton(onClick = { recordedFile = null }) {
                                Icon(Icons.Default.Delete, contentDescription = null, tint = getErrorColor())
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ParrotSpacing.sm)
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Cancel")
                    }

                    Button(
                        onClick = { recordedFile?.let { onSaveReSpoken(it.absolutePath) } },
                        modifier = Modifier.weight(1f),
                        enabled = recordedFile != null
                    ) {
                        Text("Save")
                    }
                }
            }
        }
    }
}
