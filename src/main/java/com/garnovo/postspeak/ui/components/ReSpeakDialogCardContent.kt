/*
 * Renders the re-speak dialog card: a header with a close button, a card contrasting the original
 * phrasing with the polished one, a round record toggle, a status line, an optional play button
 * for the latest take, and a save button. Recording and playback go through AudioSessionService,
 * while the caller owns the isRecording, recordedFile and isPlaying holders, which this code both
 * reads and writes so the caller sees the same state. The play button exists only after a stop has
 * succeeded and stored a file in recordedFile. The local playing flag is cleared whenever the
 * service's isPlaying flow reports false.
 */
package com.garnovo.postspeak.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.service.AudioSessionService
import com.garnovo.postspeak.ui.theme.backgroundBeige
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.primaryGreen
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary

import java.io.File

/**
 * Lays out the dialog top to bottom in one padded column. The three MutableState parameters belong
 * to the caller and are mutated here, and onSaveReSpoken receives only the recorded file's name,
 * not its path.
 */
@Composable
internal fun ReSpeakDialogCardContent(
    onDismiss: () -> Unit,
    correction: CorrectionEntity,
    isRecording: MutableState<Boolean>,
    audioSession: AudioSessionService,
    onSaveReSpoken: (String) -> Unit,
    recordedFile: MutableState<File?>,
    isPlaying: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // Title on the left and close icon on the right, pushed apart by SpaceBetween.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Re-speak & Polish",
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, "Close", tint = textPrimary)
            }
        }

        Spacer(Modifier.height(6.dp))
        Text(
            text = "Focus on replacing instinctual phrasing with the polished form:",
            modifier = Modifier.fillMaxWidth(),
            color = textSecondary,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
        // The beige card holds the before/after text from ReSpeakCardBody.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundBeige)
        ) {
            ReSpeakCardBody(correction = correction)
        }
        Spacer(Modifier.height(28.dp))
        // The circle turns red while recording and green otherwise, so the same button reads as
        // stop or start.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(if (isRecording.value) noticeRed else primaryGreen),
            contentAlignment = Alignment.Center
        ) {
            // Toggles recording; a finished recording is kept and reported by file name
            val onRecordClick: () -> Unit = remember(audioSession, onSaveReSpoken) {
                {
                    // isRecording is cleared even if stopRecording fails, so a failed stop returns
                    // the UI to idle, but recordedFile and onSaveReSpoken are touched only on
                    // success.
                    if (isRecording.value) {
                        val res = audioSession.stopRecording()
                        isRecording.value = false

                        res.onSuccess { file ->
                            recordedFile.value = file
                            onSaveReSpoken(file.name)
                        }
                    } else {
                        // isRecording becomes true only when startRecording succeeds; on failure
                        // the button stays green and the next tap tries to start again.
                        val res = audioSession.startRecording()

                        res.onSuccess {
                            isRecording.value = true
                        }
                    }
                }
            }
            IconButton(onClick = onRecordClick, modifier = Modifier.fillMaxSize()) {
                ReSpeakMicIcon(isRecording = isRecording)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            text = when {
                // Recording is checked first, so during a re-record the line says listening even
                // though recordedFile still holds the earlier take.
                isRecording.value -> "Listening… tap to finish"
                recordedFile.value != null -> "Nice! Tap mic to re-record or play below"
                else -> "Tap to record yourself speaking the polish"
            },
            color = textSecondary,
            fontSize = 13.sp
        )
        // The playing flag follows the player when a take ends or re-recording stops it.
        val sessionPlaying by audioSession.isPlaying.collectAsState()
        // The effect restarts whenever sessionPlaying changes and acts only on false, including
        // the first composition; a true value never sets the local flag.
        LaunchedEffect(sessionPlaying) { if (!sessionPlaying) isPlaying.value = false }
        // No file means no play button; remember is keyed on the file, so each new take gets a
        // handler bound to that file.
        recordedFile.value?.let { file ->
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = remember(audioSession, file) {
                    {
                        // The playing flag is set true right after playOrPause.
                        if (isPlaying.value) {
                            // Both branches flip the local flag at once rather than waiting for
                            // the service flow; while playing, a tap calls stopPlayback instead of
                            // playOrPause.
                            audioSession.stopPlayback()
                            isPlaying.value = false
                        } else {
                            audioSession.playOrPause(file)
                            isPlaying.value = true
                        }
                    }
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryGreen.copy(alpha = 0.15f),
                ),
            ) {
                ReSpeakPlayIcon(isPlaying = isPlaying)
            }
        }
        Spacer(Modifier.height(16.dp))
        // This button only calls onDismiss; the take was already reported through onSaveReSpoken
        // when recording stopped.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = primaryGreen),
        ) {
            ReadOnlyText(text = "Save When Ready", color = Color.White)
        }
    }
}

/** What was said, struck through, and the polished form to say instead. */
@Composable
internal fun ReSpeakCardBody(correction: CorrectionEntity) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(stringResource(R.string.respeak_original), color = textSecondary, fontSize = 12.sp)
        // The original is shown in red with a strike-through, and the suggestion below it is
        // larger and bold, so the eye lands on the form to say.
        Text(correction.original, color = noticeRed, fontSize = 15.sp, textDecoration = TextDecoration.LineThrough)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.respeak_polished), color = textSecondary, fontSize = 12.sp)
        Text(correction.suggested, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Reading isRecording.value here makes the icon recompose when recording starts or stops: a stop
 * icon while recording, a mic otherwise, with matching string-resource descriptions.
 */
@Composable
internal fun ReSpeakMicIcon(isRecording: MutableState<Boolean>) {
    Icon(
        if (isRecording.value) Icons.Default.Stop else Icons.Default.Mic,
        contentDescription = stringResource(if (isRecording.value) R.string.respeak_stop_rec else R.string.respeak_start_rec),
        tint = Color.White,
        modifier = Modifier.size(36.dp)
    )
}

/**
 * Shows pause while isPlaying is true and play otherwise; unlike the mic icon, its descriptions
 * are literal strings.
 */
@Composable
internal fun ReSpeakPlayIcon(isPlaying: MutableState<Boolean>) {
    Icon(
        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (isPlaying.value) "Pause" else "Play",
        tint = primaryGreen
    )
}

/**
 * Semibold text in the given color, used for the save button's label.
 */
@Composable
internal fun ReadOnlyText(text: String, color: Color) {
    Text(text = text, color = color, fontWeight = FontWeight.SemiBold)
}
