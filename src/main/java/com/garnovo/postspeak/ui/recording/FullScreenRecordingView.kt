/*
 * Shows a full-screen recording flow and drives it through the RecordingViewModel passed in: it
 * reads that model's flowState and draws one of four layouts (Idle or Recording, Processing,
 * Completed, Error). Taps on the round button, the back arrow, the system back gesture and the
 * Done and retry buttons call back into the model. The model is reset and given the topic whenever
 * topicTitle changes. Every exit path goes through one close lambda, so the model is reset before
 * the caller's onBack runs. Microphone permission is tracked locally and requested only from the
 * round button.
 */
package com.garnovo.postspeak.ui.recording

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.R
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.noticeGreen
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textNavyDark
import com.garnovo.postspeak.ui.theme.textSecondary

// Label of the retry button.
private val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Try Again")
}

/**
 * Records one take for the chosen topic (none from the general Start card) and shows the flow of
 * RecordingViewModel: speaking, processing, then the result or the error.
 */
@Composable
fun FullScreenRecordingView(
    topicTitle: String?,
    topicPrompt: String?,
    recordingViewModel: RecordingViewModel,
    onBack: () -> Unit
) {
    // Used only for the one-time RECORD_AUDIO permission check below.
    val context = LocalContext.current
    // Lifecycle-aware collection, so each new flowState value recomposes this screen only while
    // the lifecycle is at least started.
    val state by recordingViewModel.flowState.collectAsStateWithLifecycle()
    // The grant is read from the system once, on first composition. After that, only the
    // permission launcher's result changes this flag.
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The result only updates the flag and does not start recording, so after granting, the user
    // taps the button again to begin.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission = it }
    // Keyed on topicTitle, so this runs on first composition and again on each title change. The
    // model is reset first and then given the topic. A blank title such as "  " becomes null, the
    // same as having no topic.
    LaunchedEffect(topicTitle) {
        recordingViewModel.reset()
        recordingViewModel.setTopic(topicTitle?.takeIf { it.isNotBlank() })
    }
    // Shared by the system back, the top-bar arrow and Done, so leaving by any of them resets the
    // model before the caller navigates away.
    val close = {
        recordingViewModel.reset()
        onBack()
    }
    // Intercepts system back so it resets the model instead of just popping the screen.
    BackHandler(onBack = close)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.record_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = backgroundSoftBlue)
            )
        },
        containerColor = backgroundSoftBlue
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Same blank check as the topic handed to the model, so a blank title shows no
            // heading.
            if (!topicTitle.isNullOrBlank()) {
                Text(topicTitle, color = textNavyDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // The hint replaces only a null prompt. An empty string is shown as empty text.
            Text(topicPrompt ?: stringResource(R.string.record_prompt_hint), color = textSecondary, fontSize = 14.sp)

            // Binding the state to a local lets each branch smart-cast it and read that state's
            // own fields.
            when (val current = state) {
                is RecordingFlowState.Idle, is RecordingFlowState.Recording -> {
                    // Idle and Recording share one layout. This flag picks the colour, icon,
                    // content description and click action.
                    val recording = current is RecordingFlowState.Recording
                    Box(
                        modifier = Modifier
                            .size(120.dp)
                            .clip(CircleShape)
                            .background(if (recording) noticeRed else brandBlue)
                            .clickable {
                                // Order matters: an active recording is always stopped first.
                                // Otherwise the tap starts recording when permission is held, or
                                // asks for it when it is not.
                                when {
                                    recording -> recordingViewModel.stopRecordingAndReview()
                                    hasPermission -> recordingViewModel.startRecording()
                                    else -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(if (recording) Icons.Default.Stop else Icons.Default.Mic, if (recording) "Stop" else "Record", tint = Color.White, modifier = Modifier.size(48.dp))
                    }
                    if (current is RecordingFlowState.Recording) {
                        // Minutes and zero-padded seconds: 125 elapsed seconds gives 125 / 60 = 2
                        // and 125 % 60 = 5, shown as "2:05".
                        Text("%d:%02d".format(current.elapsedSeconds / 60, current.elapsedSeconds % 60), color = textNavyDark, fontSize = 22.sp)
                        Text(stringResource(R.string.record_tap_to_finish), color = textSecondary)
                    } else {
                        Text(stringResource(R.string.record_tap_to_speak), color = textSecondary)
                    }
                }
                is RecordingFlowState.Processing -> {
                    // Step title and subline come from the Processing state itself, so the model
                    // decides what each step shows.
                    CircularProgressIndicator(color = brandBlue)
                    Text(current.stepTitle, color = textNavyDark, fontWeight = FontWeight.Bold)
                    Text(current.stepSubline, color = textSecondary, fontSize = 13.sp)
                }
                is RecordingFlowState.Completed -> {
                    Text(stringResource(R.string.record_result_title), color = textNavyDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(current.transcript, color = textNavyDark)
                    // A failure message is shown in red under the transcript, and the result
                    // screen still follows.
                    current.failedMessage?.let { Text(it, color = noticeRed) }
                    // With suggestions, each one gets a card. With none, the "no notices" line
                    // appears only when there is also no failure message, so a failed check never
                    // claims the speech had no issues.
                    if (current.suggestions.isNotEmpty()) {
                        Text(stringResource(R.string.record_notices_found), color = textNavyDark, fontWeight = FontWeight.Bold)
                        current.suggestions.forEach { suggestion ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White)
                            ) {
                                Column(Modifier.padding(16.dp)) {
                                    // The card shows the original phrase struck through in red,
                                    // the suggestion in bold green and the explanation in grey.
                                    Text(suggestion.original, color = noticeRed, textDecoration = TextDecoration.LineThrough)
                                    Text(suggestion.suggested, color = noticeGreen, fontWeight = FontWeight.Bold)
                                    Text(suggestion.explanation, color = textSecondary, fontSize = 13.sp)
                                }
                            }
                        }
                    } else if (current.failedMessage == null) {
                        Text(stringResource(R.string.record_no_notices), color = textSecondary)
                    }
                    // Done uses close, so the model is reset before leaving.
                    Button(onClick = close, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.record_done)) }
                }
                is RecordingFlowState.Error -> {
                    Text(current.message, color = noticeRed)
                    // Retry only resets the model. The LaunchedEffect does not run again because
                    // topicTitle is unchanged, so setTopic is not called a second time.
                    Button(onClick = { recordingViewModel.reset() }, content = retryLabel)
                }
            }
        }
    }
}
