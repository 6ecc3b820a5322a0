/*
 * Shows a full-width modal dialog for one correction entity, with the recording, playback and
 * recorded-file state held here and handed to the card content as mutable holders. The audio
 * session is looked up once and kept across recompositions. A dispose effect stops any recording
 * or playback the session still reports when the dialog leaves composition.
 */
package com.garnovo.postspeak.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.ui.theme.cardBackground
import java.io.File

@Composable
fun ReSpeakDialog(
    correction: CorrectionEntity,
    onDismiss: () -> Unit,
    onSaveReSpoken: (String) -> Unit
) {
    val context = LocalContext.current
    // Remembering the instance means the dispose effect and the card content share the same
    // session object.
    val audioSession = remember { AudioSessionService.getInstance(context) }
    // These holders are passed down as MutableState objects, not plain values, so the card content
    // can update them.
    val isRecording = remember { mutableStateOf(false) }
    val recordedFile = remember { mutableStateOf<File?>(null) }
    val isPlaying = remember { mutableStateOf(false) }

    // Release any active recording or playback when the dialog leaves composition
    DisposableEffect(Unit) {
        onDispose {
            // This reads the session's own flags, not the local isRecording or isPlaying state, so
            // it stops whatever the session reports as still active.
            if (audioSession.isRecordingFlow.value) {
                audioSession.stopRecording()
            }
            if (audioSession.isPlaying.value) {
                audioSession.stopPlayback()
            }
        }
    }

    // With usePlatformDefaultWidth off, fillMaxWidth minus 16.dp of padding sets the dialog width
    // instead of the platform default.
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
                containerColor = cardBackground
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        ) {
            ReSpeakDialogCardContent(
                onDismiss = onDismiss,
                correction = correction,
                isRecording = isRecording,
                audioSession = audioSession,
                onSaveReSpoken = onSaveReSpoken,
                recordedFile = recordedFile,
                isPlaying = isPlaying
            )
        }
    }
}
